// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Getter;
import lombok.Setter;

/** The base of every object the API creates, retrieves, updates, deletes, performs or schedules. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "APIObject")
@XmlSeeAlso({Email.class, EmailSendDefinition.class, Subscriber.class, List.class, DataExtension.class, ScheduleDefinition.class})
public class APIObject {
    // Field access: JAXB binds the fields directly, so the element name fixes the XML name
    // whatever the accessors are called.
    @Getter
    @Setter
    @XmlElement(name = "PartnerKey")
    protected String partnerKey;

    @Getter
    @Setter
    @XmlElement(name = "CreatedDate")
    protected XMLGregorianCalendar createdDate;

    @Getter
    @Setter
    @XmlElement(name = "ModifiedDate")
    protected XMLGregorianCalendar modifiedDate;

    // Boxed, so a missing ID element leaves null, not 0.
    @Getter
    @Setter
    @XmlElement(name = "ID")
    protected Integer id;

    // ObjectID is a string, unlike the numeric ID above.
    @Getter
    @Setter
    @XmlElement(name = "ObjectID")
    protected String objectID;

    // A null field is left out of the marshalled XML, like every other field here.
    @Getter
    @Setter
    @XmlElement(name = "CustomerKey")
    protected String customerKey;

    @Getter
    @Setter
    @XmlElement(name = "Owner")
    protected Owner owner;
}
