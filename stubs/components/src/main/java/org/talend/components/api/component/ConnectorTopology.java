// Stand-in for the maker's ConnectorTopology: which flows a component has.
package org.talend.components.api.component;

public enum ConnectorTopology {
    NONE,
    INCOMING,
    OUTGOING,
    INCOMING_AND_OUTGOING
}
