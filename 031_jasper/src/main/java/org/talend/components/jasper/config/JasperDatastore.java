/*
 * Points at the .jrxml design file that the Jasper dataset renders, as a single required path in a
 * one-row layout, versioned 1 for configuration migration.
 */
package org.talend.components.jasper.config;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Datastore describing where the Jasper report template (the {@code .jrxml} design file) lives on the filesystem.
 */
@Version(1)
@DataStore("JasperDatastore")
@GridLayout({
        @GridLayout.Row({ "jrxmlFile" })
})
@Documentation("Location of the JasperReports .jrxml template used to render the report.")
@Data
public class JasperDatastore implements Serializable {

    // Required, so the form treats a configuration without a template path as invalid; the @Path
    // widget lets the user browse for the file.
    @Option
    @Required
    @Documentation("Path to the .jrxml report template used to render the report.")
    @Path
    private String jrxmlFile;
}
