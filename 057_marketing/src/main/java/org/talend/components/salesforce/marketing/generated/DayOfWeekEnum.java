// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DayOfWeekEnum")
@XmlEnum
public enum DayOfWeekEnum {

    /**
     * The week starts on Sunday here, so SUNDAY has ordinal 0, whereas java.time.DayOfWeek starts
     * with MONDAY.
     */
    @XmlEnumValue("Sunday")
    SUNDAY("Sunday"),
    @XmlEnumValue("Monday")
    MONDAY("Monday"),
    @XmlEnumValue("Tuesday")
    TUESDAY("Tuesday"),
    @XmlEnumValue("Wednesday")
    WEDNESDAY("Wednesday"),
    @XmlEnumValue("Thursday")
    THURSDAY("Thursday"),
    @XmlEnumValue("Friday")
    FRIDAY("Friday"),
    @XmlEnumValue("Saturday")
    SATURDAY("Saturday");

    private final String value;

    DayOfWeekEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact text, so "sunday" or null throws IllegalArgumentException.
     */
    public static DayOfWeekEnum fromValue(final String v) {
        for (final DayOfWeekEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
