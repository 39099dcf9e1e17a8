/*
 * Holds the path of a local .qvd file as a string option, with a generated chained setter. The
 * getter is written by hand, so callers receive a File instead of the raw string. Being
 * serializable, it travels with the rest of the component configuration.
 */
package org.talend.components.qvd.datastore;

import java.io.File;
import java.io.Serializable;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

@Setter
@Accessors(chain = true)
@DataStore("QVDDatastore")
@GridLayout({ @GridLayout.Row("localFilePath") })
@Documentation("Local QVD file.")
public class QVDDatastore implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Path(Path.Type.FILE)
    @Documentation("Path of the local .qvd file.")
    private String localFilePath;

    // Returns null when no path was set. Otherwise each call builds a new File from the stored
    // string.
    public File getLocalFilePath() {
        return localFilePath == null ? null : new File(localFilePath);
    }
}
