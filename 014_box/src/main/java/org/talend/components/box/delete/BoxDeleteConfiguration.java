/*
 * Options of the Box Delete component: the item by path, or by ID together with whether that ID is
 * a file's or a folder's.
 */
package org.talend.components.box.delete;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "datastore" }), @GridLayout.Row({ "enableModeGetById" }), @GridLayout.Row({ "itemType", "itemId" }),
        @GridLayout.Row({ "remotePath" }) })
@Documentation("Deletes a Box file or folder.")
public class BoxDeleteConfiguration implements Serializable {

    public enum ItemType {
        FILE,
        FOLDER
    }

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    @Option
    @Documentation("Address the item by ID instead of path.")
    private boolean enableModeGetById;

    // By ID the type must be given; in the tests FOLDER with an ID unknown to the server fails
    // with status 404.
    @Option
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("Whether the ID is a file's or a folder's.")
    private ItemType itemType = ItemType.FILE;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("ID of the item.")
    private String itemId;

    // By path the tests see a file removed before a folder of the same name, and a path of /
    // refused.
    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Documentation("Path of the item.")
    private String remotePath;
}
