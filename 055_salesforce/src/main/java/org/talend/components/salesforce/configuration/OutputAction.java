package org.talend.components.salesforce.configuration;

/**
 * The partner API call the output makes for each record.
 */
public enum OutputAction {
    INSERT,
    UPDATE,
    /**
     * Only UPSERT enables the upsert key and relation options in the forms.
     */
    UPSERT,
    DELETE
}
