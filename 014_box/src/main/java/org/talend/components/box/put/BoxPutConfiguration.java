/*
 * Holds the options of the Box upload: the connection, the local file, the destination folder by
 * ID or by path, and the name the file gets in Box.
 */
package org.talend.components.box.put;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.box.datastore.BoxDatastore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({ @GridLayout.Row({ "datastore" }), @GridLayout.Row({ "localPath" }), @GridLayout.Row({ "enableModeGetById" }),
        @GridLayout.Row({ "itemId" }), @GridLayout.Row({ "remotePath" }), @GridLayout.Row({ "fileName" }) })
@Documentation("Uploads a local file to a Box folder.")
public class BoxPutConfiguration implements Serializable {

    @Option
    @Documentation("Connection.")
    private BoxDatastore datastore;

    // Required and always shown; the upload also refuses a blank value at run time.
    @Option
    @Required
    @Documentation("Local file to upload.")
    private String localPath;

    // Selects which of itemId and remotePath the form shows and the upload uses.
    @Option
    @Documentation("Address the destination folder by ID instead of path.")
    private boolean enableModeGetById;

    @Option
    @Required
    @ActiveIf(target = "enableModeGetById", value = "true")
    @Documentation("ID of the destination folder.")
    private String itemId;

    // Not marked required, unlike itemId.
    @Option
    @ActiveIf(target = "enableModeGetById", value = "false")
    @Documentation("Path of the destination folder (created when missing; empty: the root folder).")
    private String remotePath;

    // Optional; when blank, the upload uses the last element of localPath.
    @Option
    @Documentation("Name of the file in Box (empty: the local file's name). An existing file of that name gets a new version.")
    private String fileName;
}
