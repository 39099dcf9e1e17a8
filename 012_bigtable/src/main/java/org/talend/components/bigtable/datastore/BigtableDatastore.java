/*
 * Describes the connection to a Bigtable instance: the Google Cloud project, the instance id and
 * how to authenticate. Only the service-account key type exists, and the key content field is
 * shown only while that type is selected. The BIGTABLE_HEALTH_CHECK action tests the connection.
 * Configurations at an older version go through BigTableDatastoreMigration.
 */
package org.talend.components.bigtable.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.bigtable.migration.BigTableDatastoreMigration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Where the Bigtable instance is (project and instance id) and the service-account key to reach it.
 */
@Data
@DataStore("BigtableDatastore")
@Checkable("BIGTABLE_HEALTH_CHECK")
@Version(value = 2, migrationHandler = BigTableDatastoreMigration.class)
@GridLayout({
        // One field per row, with the key content placed after the type that controls whether it
        // shows.
        @GridLayout.Row({ "projectName" }),
        @GridLayout.Row({ "instanceId" }),
        @GridLayout.Row({ "authType" }),
        @GridLayout.Row({ "googleCredentials" })
})
@Documentation("Bigtable connection.")
public class BigtableDatastore implements Serializable {

    // Required together with instanceId; the two locate the instance.
    @Option
    @Required
    @Documentation("Google Cloud project id.")
    private String projectName;

    @Option
    @Required
    @Documentation("Bigtable instance id.")
    private String instanceId;

    // Defaults to the only constant, so a new datastore shows the key field at once.
    @Option
    @Documentation("Authentication type.")
    private AuthType authType = AuthType.SERVICE_ACCOUNT_KEY;

    // Marked as a credential in the UI. It holds the JSON key text itself, not a file path.
    @Option
    @Credential
    @ActiveIf(target = "authType", value = "SERVICE_ACCOUNT_KEY")
    @Documentation("Content of the service-account JSON key.")
    private String googleCredentials;

    public enum AuthType {
        /**
         * The ActiveIf on googleCredentials compares against this name as text, so the two must
         * stay identical.
         */
        SERVICE_ACCOUNT_KEY
    }
}
