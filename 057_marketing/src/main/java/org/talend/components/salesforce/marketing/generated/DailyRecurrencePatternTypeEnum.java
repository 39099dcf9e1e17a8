// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "DailyRecurrencePatternTypeEnum")
@XmlEnum
public enum DailyRecurrencePatternTypeEnum {

    /**
     * XmlEnumValue sets the text on the wire; the constant name is only the Java side.
     */
    @XmlEnumValue("Interval")
    INTERVAL("Interval"),
    @XmlEnumValue("EveryWeekDay")
    EVERY_WEEK_DAY("EveryWeekDay");

    private final String value;

    DailyRecurrencePatternTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive; an unknown value or null throws
     * IllegalArgumentException.
     */
    public static DailyRecurrencePatternTypeEnum fromValue(final String v) {
        for (final DailyRecurrencePatternTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
