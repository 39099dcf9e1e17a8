/*
 * Lists the two OData protocol versions a datastore can select.
 */
package org.talend.components.sap.datastore;

import java.io.Serializable;

public enum Version implements Serializable {
    V2,
    V4
}
