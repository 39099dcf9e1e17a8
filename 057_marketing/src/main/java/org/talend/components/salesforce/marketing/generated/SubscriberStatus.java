// Client type of the Marketing Cloud SOAP API (partner API), written as the JAX-WS/JAXB class a WSDL would give;
// only the members the connector uses.
package org.talend.components.salesforce.marketing.generated;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "SubscriberStatus")
@XmlEnum
public enum SubscriberStatus {

    @XmlEnumValue("Active")
    ACTIVE("Active"),
    @XmlEnumValue("Bounced")
    BOUNCED("Bounced"),
    @XmlEnumValue("Held")
    HELD("Held"),
    @XmlEnumValue("Unsubscribed")
    UNSUBSCRIBED("Unsubscribed"),
    @XmlEnumValue("Deleted")
    DELETED("Deleted");

    private final String value;

    SubscriberStatus(final String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive exact match. "Held" gives HELD, while "held" or null throws
     * IllegalArgumentException with the input as its message.
     */
    public static SubscriberStatus fromValue(final String v) {
        for (final SubscriberStatus c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
