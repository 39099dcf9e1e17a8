// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmailSendDefinition")
public class EmailSendDefinition extends APIObject {
    /**
     * Name and description are the definition's own; the subject line is set separately below.
     */
    @Getter
    @Setter
    @XmlElement(name = "Name")
    protected String name;

    @Getter
    @Setter
    @XmlElement(name = "Description")
    protected String description;

    @Getter
    @Setter
    @XmlElement(name = "EmailSubject")
    protected String emailSubject;

    /**
     * The nested Email marshals as a full Email element with every field that is set.
     */
    @Getter
    @Setter
    @XmlElement(name = "Email")
    protected Email email;
}
