// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * Which fields are read depends on yearlyRecurrencePatternType. All fields are wrapper or enum
 * types, so unused ones stay null and are left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "YearlyRecurrence")
public class YearlyRecurrence extends Recurrence {
    @Getter
    @Setter
    @XmlElement(name = "YearlyRecurrencePatternType")
    protected YearlyRecurrencePatternTypeEnum yearlyRecurrencePatternType;

    @Getter
    @Setter
    @XmlElement(name = "ScheduledDay")
    protected Integer scheduledDay;

    @Getter
    @Setter
    @XmlElement(name = "ScheduledWeek")
    protected WeekOfMonthEnum scheduledWeek;

    @Getter
    @Setter
    @XmlElement(name = "ScheduledMonth")
    protected MonthOfYearEnum scheduledMonth;

    @Getter
    @Setter
    @XmlElement(name = "ScheduledDayOfWeek")
    protected DayOfWeekEnum scheduledDayOfWeek;
}
