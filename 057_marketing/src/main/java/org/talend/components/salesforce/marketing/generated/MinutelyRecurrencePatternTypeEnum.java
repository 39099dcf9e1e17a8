// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "MinutelyRecurrencePatternTypeEnum")
@XmlEnum
public enum MinutelyRecurrencePatternTypeEnum {

    /**
     * XmlEnumValue sets the text on the wire; INTERVAL is the only constant.
     */
    @XmlEnumValue("Interval")
    INTERVAL("Interval");

    private final String value;

    MinutelyRecurrencePatternTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; anything other than "Interval", or null, throws
     * IllegalArgumentException.
     */
    public static MinutelyRecurrencePatternTypeEnum fromValue(final String v) {
        for (final MinutelyRecurrencePatternTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
