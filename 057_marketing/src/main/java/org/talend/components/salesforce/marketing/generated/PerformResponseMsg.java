// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PerformResponseMsg")
@XmlRootElement(name = "PerformResponseMsg")
public class PerformResponseMsg {
    /**
     * Read from the Results element, one PerformResult per Result child. Each entry carries its
     * own status, separate from overallStatus.
     */
    @Getter
    @XmlElementWrapper(name = "Results")
    @XmlElement(name = "Result")
    protected java.util.List<PerformResult> results = new ArrayList<>();

    /**
     * Plain text rather than an enum, so compare it as a string. It is null when the reply lacks
     * the element.
     */
    @Getter
    @Setter
    @XmlElement(name = "OverallStatus")
    protected String overallStatus;

    @Getter
    @Setter
    @XmlElement(name = "OverallStatusMessage")
    protected String overallStatusMessage;

    @Getter
    @Setter
    @XmlElement(name = "RequestID")
    protected String requestID;
}
