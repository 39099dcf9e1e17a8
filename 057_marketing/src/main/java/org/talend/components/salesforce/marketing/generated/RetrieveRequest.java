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
@XmlType(name = "RetrieveRequest")
public class RetrieveRequest {
    @Getter
    @Setter
    @XmlElement(name = "ObjectType")
    protected String objectType;

    /**
     * There is no wrapper, so each property name goes out as its own Properties element. There is
     * no setter, so add names through the getter.
     */
    @Getter
    @XmlElement(name = "Properties")
    protected java.util.List<String> properties = new ArrayList<>();

    /**
     * Takes a RequestID from an earlier RetrieveResponseMsg to fetch the rest of that result.
     */
    @Getter
    @Setter
    @XmlElement(name = "ContinueRequest")
    protected String continueRequest;

    @Getter
    @Setter
    @XmlElement(name = "Options")
    protected RetrieveOptions options;
}
