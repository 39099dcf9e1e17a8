/*
 * Holds the server URI and optional credentials that Neo4jDataset embeds. The user name and
 * password share one form row, and the password is marked as a credential.
 */
package org.talend.components.neo4j.datastore;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Bolt connection to a Neo4j server. Without a user name the driver connects without authentication.
 */
@Data
@DataStore("Neo4jConnection")
@GridLayout({ @GridLayout.Row("uri"), @GridLayout.Row({ "username", "password" }) })
@Documentation("Neo4j connection.")
public class Neo4jConnection implements Serializable {

    // @Required makes the form reject a missing URI; it is the only required connection setting.
    @Option
    @Required
    @Documentation("Server URI, e.g. bolt://host:7687 or neo4j://host:7687.")
    private String uri;

    @Option
    @Documentation("User name; empty for no authentication.")
    private String username;

    @Option
    @Credential
    @Documentation("Password.")
    private String password;
}
