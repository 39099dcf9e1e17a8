/*
 * Holds the options of the Box download: the connection, how the remote file is addressed, and the
 * local file to write. The ID-mode flag decides which of the two addressing fields the form shows,
 * and the rows of the grid layout set the order of the fields on screen.
 */
package org.talend.components.box.get;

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
        @GridLayout.Row({ "remotePath" }), @GridLayout.Row({ "localPath" }) })
@Documentation("Downloads a Box file.")
public class BoxGetConfiguration implements Serializable {

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    // True shows itemId and hides remotePath; false, the default for a boolean, does the reverse.
    @Option
    @Documentation("Address the file by ID instead of path.")
    private boolean enableModeGetById;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("ID of the file.")
    private String itemId;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Documentation("Path of the file.")
    private String remotePath;

    @Option
    @Required
    @Documentation("Local file written with the content.")
    private String localPath;
}
