/*
 * Holds the dataset settings shared by the Box input and output components: the connection, the
 * folder location, a filename template and the data format. The folder is picked either by path or
 * by ID, and `enableModeGetById` decides which of the two fields is shown. The class is at version
 * 2, and `BoxDatasetMigration` is registered to upgrade configurations saved at earlier versions.
 * Two grid layouts are declared, a main one and an Advanced one, and `formatConfiguration` appears
 * in both.
 */
package org.talend.components.box.dataset;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

import org.talend.components.box.dataset.format.FormatConfiguration;
import org.talend.components.box.datastore.BoxDatastore;
import org.talend.components.box.migration.BoxDatasetMigration;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.action.Validable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok's chained accessors make each setter return this, so calls like setPath(p).setItemId(id)
 * can be chained.
 */
@Data
@Accessors(chain = true)
@Version(value = 2, migrationHandler = BoxDatasetMigration.class)
@DataSet("BoxDataset")
@GridLayouts({ @GridLayout({ @GridLayout.Row({ "datastore" }), @GridLayout.Row({ "path" }), @GridLayout.Row({ "itemId" }),
        @GridLayout.Row({ "fileTemplate" }), @GridLayout.Row({ "formatConfiguration" }) }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row({ "formatConfiguration" }),
                @GridLayout.Row({ "enableModeGetById" }) }) })
@Documentation("Common properties that are present in Input & Output components.")
public class BoxDataset implements Serializable {

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    // Shown only while ID mode is off. Entries are checked by the VALIDATION_FOLDER_NAME action,
    // and suggestions come from ACTION_FETCH_FOLDERS, which receives the datastore.
    @Required
    @Validable(value = "VALIDATION_FOLDER_NAME")
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Suggestable(value = "ACTION_FETCH_FOLDERS", parameters = { "datastore" })
    @Option
    @Documentation("Path to folder.")
    private String path;

    // Shown only while ID mode is on, with suggestions from ACTION_FETCH_FOLDER_IDS given the
    // datastore.
    @Option
    @Required
    @Suggestable(value = "ACTION_FETCH_FOLDER_IDS", parameters = { "datastore" })
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("Box folder ID.")
    private String itemId = "";

    @Option
    @Documentation("Filename template.")
    private String fileTemplate;

    @Option
    @Documentation("Format configuration.")
    private FormatConfiguration formatConfiguration;

    // Defaults to false, so a new dataset locates its folder by path.
    @DefaultValue("false")
    @Option
    @Documentation("Enable mode to use ID instead of path.")
    private boolean enableModeGetById;
}
