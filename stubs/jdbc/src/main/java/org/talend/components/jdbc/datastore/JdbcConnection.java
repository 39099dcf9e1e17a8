// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.datastore;

import java.io.Serializable;

import org.talend.components.jdbc.common.AuthenticationType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

import lombok.Data;

/** A JDBC database: its type (a known driver), URL and credentials. */
@Data
@DataStore("JdbcConnection")
public class JdbcConnection implements Serializable {

    @Option
    @Documentation("Database type, e.g. H2, Derby, PostgreSQL, MariaDB, MySQL, Redshift, SQLDWH, Snowflake.")
    private String dbType;

    @Option
    @Documentation("JDBC URL.")
    private String jdbcUrl;

    @Option
    @Documentation("Authentication.")
    private AuthenticationType authenticationType = AuthenticationType.BASIC;

    @Option
    @Documentation("User.")
    private String userId;

    @Option
    @Credential
    @Documentation("Password.")
    private String password;

    @Option
    @Credential
    @Documentation("PEM private key (key pair authentication).")
    private String privateKey;

    @Option
    @Credential
    @Documentation("Password of the private key.")
    private String privateKeyPassword;

    @Option
    @Documentation("Connection timeout, seconds.")
    private int connectionTimeOut = 30;

    @Option
    @Documentation("Connection validation timeout, seconds.")
    private int connectionValidationTimeOut = 10;
}
