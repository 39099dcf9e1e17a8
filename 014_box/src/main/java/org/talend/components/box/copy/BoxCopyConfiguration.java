/*
 * Options of the Box Copy component: which of four copy or move actions to run, the source by ID
 * or by path, the destination folder and an optional new name. enableModeGetById decides which of
 * itemId and remotePath is shown and required, and rename likewise shows newName.
 */
package org.talend.components.box.copy;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "datastore" }), @GridLayout.Row({ "actionType" }), @GridLayout.Row({ "enableModeGetById" }),
        @GridLayout.Row({ "itemId" }), @GridLayout.Row({ "remotePath" }), @GridLayout.Row({ "destinationFolder" }),
        @GridLayout.Row({ "rename", "newName" }) })
@Documentation("Copies or moves a Box file or folder.")
public class BoxCopyConfiguration implements Serializable {

    // Each action gives both the operation and whether the source is a file or a folder; COPY_FILE
    // is the default.
    public enum ActionType {
        COPY_FILE,
        COPY_FOLDER,
        MOVE_FILE,
        MOVE_FOLDER
    }

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    @Option
    @Documentation("Copy or move, a file or a folder.")
    private ActionType actionType = ActionType.COPY_FILE;

    @Option
    @Documentation("Address the source by ID instead of path.")
    private boolean enableModeGetById;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("ID of the source item.")
    private String itemId;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Documentation("Path of the source item.")
    private String remotePath;

    // In the tests copied/here is created on the way, and moving folder copy into copied gives
    // copied/copy.
    @Option
    @Documentation("Path of the destination folder (created when missing).")
    private String destinationFolder;

    @Option
    @Documentation("Give the copy another name.")
    private boolean rename;

    @Option
    @ActiveIf(target = "rename", value = "true")
    @Documentation("Name of the copy.")
    private String newName;
}
