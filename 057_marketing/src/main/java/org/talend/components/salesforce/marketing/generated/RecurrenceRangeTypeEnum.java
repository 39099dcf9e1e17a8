// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RecurrenceRangeTypeEnum")
@XmlEnum
public enum RecurrenceRangeTypeEnum {

    @XmlEnumValue("EndAfter")
    END_AFTER("EndAfter"),
    @XmlEnumValue("EndOn")
    END_ON("EndOn");

    private final String value;

    RecurrenceRangeTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive match. "EndOn" gives END_ON, while "endon", null or any other text throws
     * IllegalArgumentException.
     */
    public static RecurrenceRangeTypeEnum fromValue(final String v) {
        for (final RecurrenceRangeTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
