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
@XmlType(name = "PerformRequestMsg")
@XmlRootElement(name = "PerformRequestMsg")
public class PerformRequestMsg {
    /**
     * Free text rather than an enum, so no value is checked before sending.
     */
    @Getter
    @Setter
    @XmlElement(name = "Action")
    protected String action;

    /**
     * Written as one Definitions element holding a Definition per item. Each item goes out with
     * its concrete APIObject subclass as xsi:type.
     */
    @Getter
    @XmlElementWrapper(name = "Definitions")
    @XmlElement(name = "Definition")
    protected java.util.List<APIObject> definitions = new ArrayList<>();
}
