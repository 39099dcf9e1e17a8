// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "YearlyRecurrencePatternTypeEnum")
@XmlEnum
public enum YearlyRecurrencePatternTypeEnum {

    @XmlEnumValue("ByDay")
    BY_DAY("ByDay"),
    @XmlEnumValue("ByWeek")
    BY_WEEK("ByWeek"),
    @XmlEnumValue("ByMonth")
    BY_MONTH("ByMonth");

    private final String value;

    YearlyRecurrencePatternTypeEnum(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the wire text, not the constant name, with case significant: "ByDay" gives BY_DAY,
     * while "BY_DAY", "byday" and null throw IllegalArgumentException.
     */
    public static YearlyRecurrencePatternTypeEnum fromValue(final String v) {
        for (final YearlyRecurrencePatternTypeEnum c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
