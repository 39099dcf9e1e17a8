// Stand-in for the component framework's CloseConnectionObject: only the members the connectors call.
package org.talend.sdk.component.api.service.connection;

/** Returned by a {@link CloseConnection} action: closes the connection the host hands it. */
public abstract class CloseConnectionObject {

    private Object connection;

    public Object getConnection() {
        return connection;
    }

    public void setConnection(final Object connection) {
        this.connection = connection;
    }

    public abstract boolean close();
}
