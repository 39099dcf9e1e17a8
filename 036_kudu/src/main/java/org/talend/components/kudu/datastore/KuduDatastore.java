/*
 * Holds the connection settings of a Kudu cluster. The UI can test them through the health check
 * action named in Checkable.
 */
package org.talend.components.kudu.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.kudu.service.UIActionService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DataStore("KuduDatastore")
@Checkable(UIActionService.HEALTH_CHECK_KUDU_DATASTORE)
@GridLayout({ @GridLayout.Row("masterAddresses"), @GridLayout.Row("operationTimeout") })
@Documentation("Connection to an Apache Kudu cluster.")
public class KuduDatastore implements Serializable {

    private static final long serialVersionUID = 1L;

    // KuduAuthService splits this value on commas, trims each part and drops empty parts.
    @Option
    @Required
    @Documentation("Comma separated master addresses, host:port each (port 7051 when left out).")
    private String masterAddresses;

    // KuduAuthService applies this value to both normal and admin operations only when it is
    // positive. A value of 0 or less keeps the client's defaults.
    @Option
    @Documentation("Timeout of each client operation, in milliseconds.")
    private long operationTimeout = 30000L;
}
