// Client types of the Marketing Cloud SOAP API (partner API): every element is qualified in its namespace.
@XmlSchema(namespace = "http://exacttarget.com/wsdl/partnerAPI", elementFormDefault = XmlNsForm.QUALIFIED)
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
