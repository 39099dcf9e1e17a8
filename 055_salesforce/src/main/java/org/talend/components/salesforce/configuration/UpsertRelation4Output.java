package org.talend.components.salesforce.configuration;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A row of the upsert relation table: the input column whose value is the external id of a related record, and the
 * lookup through which the relationship is set.
 */
@Data
@GridLayout({ //
        @GridLayout.Row({ "columnName", "lookupFieldName" }), //
        @GridLayout.Row({ "lookupRelationshipFieldName", "lookupFieldModuleName", "lookupFieldExternalIdName" }) //
})
@Documentation("Upsert relation mapping.")
public class UpsertRelation4Output implements Serializable {

    @Option
    @Documentation("Input column holding the external id of the related record.")
    private String columnName;

    @Option
    @Documentation("Lookup (reference) field of the module, cleared when the column is empty.")
    private String lookupFieldName;

    // The relationship name, related module and its external id field together identify the
    // related record by its external id value.
    @Option
    @Documentation("Relationship name of the lookup field.")
    private String lookupRelationshipFieldName;

    @Option
    @Documentation("Module of the related record.")
    private String lookupFieldModuleName;

    @Option
    @Documentation("External id field of the related module.")
    private String lookupFieldExternalIdName;
}
