/*
 * Connection settings for Milvus: a required endpoint, a token shown as a credential field and an
 * optional database. @Checkable binds the datastore to the health check
 * MilvusService.HEALTH_CHECK_DATASTORE. Suggestions for the database field are fetched with the
 * current endpoint and token as the action's parameters.
 */
package org.talend.components.milvus.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.milvus.service.MilvusService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Where the Milvus server is (gRPC endpoint such as http://localhost:19530), its token and the database to use.
 */
@Data
@DataStore("MilvusDatastore")
@Checkable(MilvusService.HEALTH_CHECK_DATASTORE)
@GridLayout({ @GridLayout.Row({ "endpoint" }), @GridLayout.Row({ "token" }), @GridLayout.Row({ "database" }) })
@Documentation("Milvus Datastore.")
public class MilvusDatastore implements Serializable {

    @Option
    @Required
    @Documentation("Milvus endpoint, e.g. http://localhost:19530.")
    private String endpoint;

    // The tests send it as user:password, and the health check reports KO when that pair is wrong.
    @Option
    @Credential
    @Documentation("Token (user:password or API key).")
    private String token;

    // Empty: the server's default database.
    @Option
    @Suggestable(value = "ACTION_SUGGESTION_DATABASE", parameters = { "endpoint", "token" })
    @Documentation("Database name.")
    private String database;
}
