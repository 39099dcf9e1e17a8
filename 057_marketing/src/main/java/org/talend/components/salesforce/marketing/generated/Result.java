// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Result")
@XmlSeeAlso({CreateResult.class, UpdateResult.class, DeleteResult.class, PerformResult.class, ScheduleResult.class})
public class Result {
    @Getter
    @Setter
    @XmlElement(name = "StatusCode")
    protected String statusCode;

    @Getter
    @Setter
    @XmlElement(name = "StatusMessage")
    protected String statusMessage;

    // Boxed, so both numbers are null when the reply leaves the element out. Unboxing them without
    // a check can throw.
    @Getter
    @Setter
    @XmlElement(name = "OrdinalID")
    protected Integer ordinalID;

    @Getter
    @Setter
    @XmlElement(name = "ErrorCode")
    protected Integer errorCode;
}
