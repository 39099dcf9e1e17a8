// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RecurrenceTypeEnum")
@XmlEnum
public enum RecurrenceTypeEnum {

    @XmlEnumValue("Minutely")
    MINUTELY("Minutely"),
    @XmlEnumValue("Hourly")
    HOURLY("Hourly"),
    @XmlEnumValue("Daily")
    DAILY("Daily"),
    @XmlEnumValue("Weekly")
    WEEKLY("Weekly"),
    @XmlEnumValue("Monthly")
    MONTHLY("Monthly"),
    @XmlEnumValue("Yearly")
    YEARLY("Yearly");

    private final String value;

    RecurrenceTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact match only. Null or unlisted text throws IllegalArgumentException with the input as
     * its message.
     */
    public static RecurrenceTypeEnum fromValue(final String v) {
        for (final RecurrenceTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
