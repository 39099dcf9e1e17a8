/*
 * Holds the connection settings for the Data Preparation cloud service as a Component Kit
 * datastore, whose connection can be tested through the health-check action. The user picks a
 * regional Endpoint or CUSTOM. The lookup methods then resolve the preparation, vault and IAM base
 * URLs, either from the region's environment id or from the typed-in fields. Authentication is
 * BASIC (password-based) or PAT, and ActiveIf conditions make the form show only the options that
 * fit these choices. Lombok generates accessors whose setters return this, so calls can be
 * chained.
 */
package org.talend.components.dataprep.datastore;

import static org.talend.components.dataprep.Constants.ACTION_HEALTH_CHECK;
import static org.talend.components.dataprep.Constants.IAM_ENDPOINT_DEFAULT;
import static org.talend.components.dataprep.Constants.IAM_ENDPOINT_TEMPLATE;
import static org.talend.components.dataprep.Constants.PREPARATION_ENDPOINT_DEFAULT;
import static org.talend.components.dataprep.Constants.PREPARATION_ENDPOINT_TEMPLATE;
import static org.talend.components.dataprep.Constants.VAULT_ENDPOINT_DEFAULT;
import static org.talend.components.dataprep.Constants.VAULT_ENDPOINT_TEMPLATE;

import java.io.Serializable;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.talend.components.dataprep.datastore.authentication.BasicAuthentication;
import org.talend.components.dataprep.datastore.authentication.PATAuthentication;
import org.talend.components.dataprep.datastore.dictionary.DictionaryConfig;
import org.talend.components.dataprep.migration.DatastoreMigrationHandler;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configurations saved at an older version go through DatastoreMigrationHandler so they match
 * version 2.
 */
@Version(value = 2, migrationHandler = DatastoreMigrationHandler.class)
@Data
@Accessors(chain = true)
@DataStore("PrepDataStore")
@Checkable(ACTION_HEALTH_CHECK)
@GridLayouts({ @GridLayout({ @GridLayout.Row("endpoint"), @GridLayout.Row("endpointURL"), @GridLayout.Row("iamEndpoint"),
        @GridLayout.Row("authType"), @GridLayout.Row("passwordAuthentication"), @GridLayout.Row("patAuthentication") }),
        @GridLayout(names = "Advanced",
                value = { @GridLayout.Row("vaultEndPoint"), @GridLayout.Row("dictionary"), @GridLayout.Row("dictionaryConfig") }) })
@Documentation("DataPrep connector.")
public class PrepDataStore implements Serializable {

    private static final long serialVersionUID = -944664478005982613L;

    // The field initializer and the UI default both give EU, so instances built in code and
    // instances built from the form start out the same.
    @Option
    @Documentation("End point for data prep server.")
    @DefaultValue("EU")
    @Required
    private Endpoint endpoint = Endpoint.EU;

    // Read only when endpoint is CUSTOM; for a regional endpoint, lookupEndpointURL ignores it.
    @Option
    @Documentation("End point for dataprep server.")
    @DefaultValue(PREPARATION_ENDPOINT_DEFAULT)
    @ActiveIf(target = "endpoint", value = "CUSTOM")
    @Required
    private String endpointURL = PREPARATION_ENDPOINT_DEFAULT;

    // Shown only when endpoint is CUSTOM and authType is PAT, since both conditions must hold.
    // Even so, lookupIAMURL returns this value for any CUSTOM endpoint, whatever the auth type.
    @Option
    @Documentation("Environment ID for dataprep server.")
    @DefaultValue(IAM_ENDPOINT_DEFAULT)
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "endpoint", value = "CUSTOM"),
            @ActiveIf(target = "authType", value = "PAT") })
    @Required
    private String iamEndpoint = IAM_ENDPOINT_DEFAULT;

    @Option
    @Documentation("Authentication type to TDP.")
    @DefaultValue("PAT")
    @Required
    private AuthenticationType authType = AuthenticationType.PAT;

    // Both authentication objects are created up front and are never null. authType only decides
    // which one the form shows.
    @Option
    @ActiveIf(target = "authType", value = "BASIC")
    @Documentation("Password authenticator.")
    private BasicAuthentication passwordAuthentication = new BasicAuthentication();

    @Option
    @ActiveIf(target = "authType", value = "PAT")
    @Documentation("PAT authenticator.")
    private PATAuthentication patAuthentication = new PATAuthentication();

    // Sits in the Advanced tab, and like endpointURL it is returned by lookupVaultURL only when
    // endpoint is CUSTOM.
    @Option
    @Documentation("End point for vault server.")
    @DefaultValue(VAULT_ENDPOINT_DEFAULT)
    @ActiveIf(target = "endpoint", value = "CUSTOM")
    @Required
    private String vaultEndPoint = VAULT_ENDPOINT_DEFAULT;

    @Option
    @Documentation("Need dictionary.")
    private boolean dictionary;

    // Created up front so it is non-null even while dictionary is false, and shown only when
    // dictionary is true.
    @Option
    @Documentation("Dictionary config.")
    @ActiveIf(target = "dictionary", value = "true")
    private DictionaryConfig dictionaryConfig = new DictionaryConfig();

    public String lookupEndpointURL() {
        return (endpoint == Endpoint.CUSTOM) ? endpointURL : endpoint.getUrl();
    }

    public String lookupVaultURL() {
        return (endpoint == Endpoint.CUSTOM) ? vaultEndPoint : endpoint.getVaultUrl();
    }

    public String lookupIAMURL() {
        return (endpoint == Endpoint.CUSTOM) ? iamEndpoint : endpoint.getIAMUrl();
    }

    public enum AuthenticationType {
        BASIC,
        PAT
    }

    /**
     * enum for specific EU, US, AU, etc endpoints.
     */
    @RequiredArgsConstructor
    public enum Endpoint {

        EU("eu"),
        US("us"),
        US_WEST("us-west"),
        AU("au"),
        AP("ap"),
        /**
         * CUSTOM has no environment id. The lookup methods use the typed-in URLs instead of these
         * getters, which would otherwise format the id as the text "null".
         */
        CUSTOM(null);

        /**
         * Name of the Dataprep environment.
         */
        private final String environmentId;

        public String getUrl() {
            return String.format(PREPARATION_ENDPOINT_TEMPLATE, environmentId);
        }

        public String getVaultUrl() {
            return String.format(VAULT_ENDPOINT_TEMPLATE, environmentId);
        }

        public String getIAMUrl() {
            return String.format(IAM_ENDPOINT_TEMPLATE, environmentId);
        }
    }

}
