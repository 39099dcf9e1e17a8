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
 * Weekly pattern of a recurrence, bound by JAXB through its fields under the element names given.
 * A field left null is written as no element at all, so only the settings that were set reach the
 * request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WeeklyRecurrence")
public class WeeklyRecurrence extends Recurrence {
    @Getter
    @Setter
    @XmlElement(name = "WeeklyRecurrencePatternType")
    protected WeeklyRecurrencePatternTypeEnum weeklyRecurrencePatternType;

    /**
     * Boxed Integer, so an unset interval stays null and its element is left out rather than sent
     * as 0.
     */
    @Getter
    @Setter
    @XmlElement(name = "WeekInterval")
    protected Integer weekInterval;

    /**
     * The day flags are Boolean rather than boolean for the same reason. A day never set stays
     * null and is omitted, while a day set to false is sent as false.
     */
    @Getter
    @Setter
    @XmlElement(name = "Sunday")
    protected Boolean sunday;

    @Getter
    @Setter
    @XmlElement(name = "Monday")
    protected Boolean monday;

    @Getter
    @Setter
    @XmlElement(name = "Tuesday")
    protected Boolean tuesday;

    @Getter
    @Setter
    @XmlElement(name = "Wednesday")
    protected Boolean wednesday;

    @Getter
    @Setter
    @XmlElement(name = "Thursday")
    protected Boolean thursday;

    @Getter
    @Setter
    @XmlElement(name = "Friday")
    protected Boolean friday;

    @Getter
    @Setter
    @XmlElement(name = "Saturday")
    protected Boolean saturday;
}
