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
@XmlType(name = "Email")
public class Email extends APIObject {
    @Getter
    @Setter
    @XmlElement(name = "Name")
    protected String name;

    @Getter
    @Setter
    @XmlElement(name = "Subject")
    protected String subject;

    /**
     * HTMLBody and TextBody are separate elements; setting one leaves the other unset.
     */
    @Getter
    @Setter
    @XmlElement(name = "HTMLBody")
    protected String htmlBody;

    @Getter
    @Setter
    @XmlElement(name = "TextBody")
    protected String textBody;

    @Getter
    @Setter
    @XmlElement(name = "EmailType")
    protected String emailType;

    /**
     * Boxed, so null leaves IsHTMLPaste out of the XML.
     */
    @Getter
    @Setter
    @XmlElement(name = "IsHTMLPaste")
    protected Boolean isHTMLPaste;

    /**
     * Boxed, so a missing CategoryID stays null rather than 0.
     */
    @Getter
    @Setter
    @XmlElement(name = "CategoryID")
    protected Integer categoryID;
}
