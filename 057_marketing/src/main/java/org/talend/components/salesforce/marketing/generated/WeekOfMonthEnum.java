// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "WeekOfMonthEnum")
@XmlEnum
public enum WeekOfMonthEnum {

    @XmlEnumValue("first")
    FIRST("first"),
    @XmlEnumValue("second")
    SECOND("second"),
    @XmlEnumValue("third")
    THIRD("third"),
    @XmlEnumValue("fourth")
    FOURTH("fourth"),
    @XmlEnumValue("last")
    LAST("last");

    private final String value;

    WeekOfMonthEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Needs an exact, case-sensitive match on the wire text. Any other text, null included, throws
     * IllegalArgumentException with that text as the message.
     */
    public static WeekOfMonthEnum fromValue(final String v) {
        for (final WeekOfMonthEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
