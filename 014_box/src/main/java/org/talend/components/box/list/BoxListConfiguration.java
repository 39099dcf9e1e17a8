/*
 * Holds the options of the folder listing: the connection, the folder given by ID or by path, and
 * whether sub-folders are listed too.
 */
package org.talend.components.box.list;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "datastore" }), @GridLayout.Row({ "enableModeGetById" }), @GridLayout.Row({ "itemId" }),
        @GridLayout.Row({ "remotePath" }), @GridLayout.Row({ "recursive" }) })
@Documentation("Lists the items of a Box folder.")
public class BoxListConfiguration implements Serializable {

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    @Option
    @Documentation("Address the folder by ID instead of path.")
    private boolean enableModeGetById;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("ID of the folder.")
    private String itemId;

    // Unlike itemId it is not required, since an empty or missing path resolves to the root
    // folder.
    @Option
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Documentation("Path of the folder (empty: the root folder).")
    private String remotePath;

    // When false only the folder's direct items are listed; sub-folders still appear as items of
    // type folder.
    @Option
    @Documentation("List the items of the sub-folders too.")
    private boolean recursive;
}
