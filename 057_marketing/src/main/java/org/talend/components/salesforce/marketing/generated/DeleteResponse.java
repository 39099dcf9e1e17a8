// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteResponse")
@XmlRootElement(name = "DeleteResponse")
public class DeleteResponse {
    /**
     * One entry per Results element; read it through the getter, since there is no setter.
     */
    @Getter
    @XmlElement(name = "Results")
    protected java.util.List<DeleteResult> results = new ArrayList<>();

    @Getter
    @Setter
    @XmlElement(name = "RequestID")
    protected String requestID;

    /**
     * A status for the whole call, given as text; the outcome for each object is in results.
     */
    @Getter
    @Setter
    @XmlElement(name = "OverallStatus")
    protected String overallStatus;
}
