// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Has no members, so it marshals to an empty ExtractRequestMsg root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtractRequestMsg")
@XmlRootElement(name = "ExtractRequestMsg")
public class ExtractRequestMsg {
}
