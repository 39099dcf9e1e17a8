// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "MonthlyRecurrencePatternTypeEnum")
@XmlEnum
public enum MonthlyRecurrencePatternTypeEnum {

    @XmlEnumValue("ByDay")
    BY_DAY("ByDay"),
    @XmlEnumValue("ByWeek")
    BY_WEEK("ByWeek");

    private final String value;

    MonthlyRecurrencePatternTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match. "ByWeek" gives BY_WEEK, while "byweek" or null throws
     * IllegalArgumentException carrying the input.
     */
    public static MonthlyRecurrencePatternTypeEnum fromValue(final String v) {
        for (final MonthlyRecurrencePatternTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
