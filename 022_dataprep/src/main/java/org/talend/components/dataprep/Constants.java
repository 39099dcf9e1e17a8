/*
 * Shared string constants: action identifiers, the semantic service path, URL templates for the
 * preparation, vault and IAM hosts, and their placeholder defaults.
 */
package org.talend.components.dataprep;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Constants {

    // actions
    public static final String ACTION_HEALTH_CHECK = "action_health_check";

    public static final String ACTION_SUGGESTION_PREPARATION_ID = "action_preparationids";

    public static final String ACTION_SUGGESTION_PREPARATION_VERSION = "action_versions";

    public static final String DISCOVER_SCHEMA = "action_DiscoverSchema";

    public static final String ACTION_SUGGESTION_DICTIONARY_LAST_VERSION = "action_dictionaryLastVersion";

    public static final String SEMANTIC_PREFIX_PATH = "dq/semanticservice";

    public static final String PREPARATION_ENDPOINT_TEMPLATE = "https://tdp.%s.cloud.talend.com";

    public static final String VAULT_ENDPOINT_TEMPLATE = "https://vault-gateway.%s.cloud.talend.com";

    public static final String IAM_ENDPOINT_TEMPLATE = "https://app.%s.cloud.talend.com";

    /**
     * These defaults hold a literal <env> marker rather than a %s slot and are not formatted.
     * PrepDataStore uses them as initial values for its CUSTOM URL fields.
     */
    public static final String PREPARATION_ENDPOINT_DEFAULT = "https://tdp.<env>.cloud.talend.com";

    public static final String VAULT_ENDPOINT_DEFAULT = "https://vault-gateway.<env>.cloud.talend.com";

    public static final String IAM_ENDPOINT_DEFAULT = "https://app.<env>.cloud.talend.com";

    public static final String JSON_CONTENT_TYPE = "application/json";

}
