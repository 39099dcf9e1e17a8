// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduleDefinition")
public class ScheduleDefinition extends APIObject {
    /**
     * A calendar whose timezone is DatatypeConstants.FIELD_UNDEFINED is written with no offset,
     * which leaves the zone to the server.
     */
    @Getter
    @Setter
    @XmlElement(name = "StartDateTime")
    protected XMLGregorianCalendar startDateTime;

    @Getter
    @Setter
    @XmlElement(name = "EndDateTime")
    protected XMLGregorianCalendar endDateTime;

    /**
     * Boxed, so null leaves Occurrences out.
     */
    @Getter
    @Setter
    @XmlElement(name = "Occurrences")
    protected Integer occurrences;

    @Getter
    @Setter
    @XmlElement(name = "RecurrenceType")
    protected RecurrenceTypeEnum recurrenceType;

    @Getter
    @Setter
    @XmlElement(name = "RecurrenceRangeType")
    protected RecurrenceRangeTypeEnum recurrenceRangeType;

    /**
     * Typed as the abstract Recurrence, so the concrete subclass set here is written with its
     * xsi:type. It should agree with recurrenceType.
     */
    @Getter
    @Setter
    @XmlElement(name = "Recurrence")
    protected Recurrence recurrence;
}
