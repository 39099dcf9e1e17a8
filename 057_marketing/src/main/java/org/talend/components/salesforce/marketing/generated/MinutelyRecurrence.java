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
@XmlType(name = "MinutelyRecurrence")
public class MinutelyRecurrence extends Recurrence {
    /**
     * INTERVAL is the only pattern the enum offers.
     */
    @Getter
    @Setter
    @XmlElement(name = "MinutelyRecurrencePatternType")
    protected MinutelyRecurrencePatternTypeEnum minutelyRecurrencePatternType;

    /**
     * Boxed, so leaving it null keeps MinuteInterval out of the XML.
     */
    @Getter
    @Setter
    @XmlElement(name = "MinuteInterval")
    protected Integer minuteInterval;
}
