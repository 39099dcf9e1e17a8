// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Subscriber")
public class Subscriber extends APIObject {
    @Getter
    @Setter
    @XmlElement(name = "EmailAddress")
    protected String emailAddress;

    @Getter
    @Setter
    @XmlElement(name = "SubscriberKey")
    protected String subscriberKey;

    /**
     * Null leaves Status out. A status text outside SubscriberStatus cannot be read into this
     * field.
     */
    @Getter
    @Setter
    @XmlElement(name = "Status")
    protected SubscriberStatus status;

    /**
     * There is no wrapper, so each Attribute is its own Attributes element. There is no setter, so
     * add attributes through the getter.
     */
    @Getter
    @XmlElement(name = "Attributes")
    protected java.util.List<Attribute> attributes = new ArrayList<>();
}
