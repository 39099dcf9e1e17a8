/*
 * Holds the settings of the standalone Jasper report executor, bound as its "configuration" option
 * and laid out as a main form and an "Advanced" form. Field initializers repeat each
 * @DefaultValue, so an instance built in code starts with the same defaults as one built from the
 * form.
 */
package org.talend.components.jasper.standalone;

import java.io.Serializable;

import lombok.Data;

import org.talend.components.jasper.config.JasperDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field below.
 */
@Data
@GridLayouts({ //
        // Both the main layout and the "Advanced" layout list dataset and sourceDatePattern, so
        // those two options are shown in both forms.
        @GridLayout({ //
                @GridLayout.Row({ "dataset" }), //
                @GridLayout.Row({ "sourceFile" }), //
                @GridLayout.Row({ "fieldDelimiter", "recordDelimiter" }), //
                @GridLayout.Row({ "destination", "useDefaultOutputName" }), //
                @GridLayout.Row({ "outputName" }), //
                @GridLayout.Row({ "sourceDatePattern" }) //
        }), //
        @GridLayout(names = "Advanced", value = { //
                @GridLayout.Row({ "dataset" }), //
                @GridLayout.Row({ "sourceDatePattern" }), //
                @GridLayout.Row({ "dieOnError" }) //
        }) })
@Documentation("Configuration of the standalone Jasper report executor component.")
public class JasperOutputExecConfiguration implements Serializable {

    @Option
    @Documentation("The Jasper report definition (template and output format).")
    private JasperDataset dataset;

    // Required, so the form must supply a value before the component can run.
    @Option
    @Required
    @Documentation("Path to the CSV source file feeding the report; the first row is used as the column header.")
    @Path
    private String sourceFile;

    @Option
    @DefaultValue(",")
    @Documentation("Character separating the fields of a CSV row.")
    private String fieldDelimiter = ",";

    // A real line break. Without a @DefaultValue, only this field initializer supplies the default.
    @Option
    @Documentation("Sequence separating the records (rows) of the CSV source file.")
    private String recordDelimiter = "\n";

    // The DIRECTORY path type makes the widget choose a folder, not a single file.
    @Option
    @Required
    @Documentation("Destination folder where the generated report file is written.")
    @Path(Path.Type.DIRECTORY)
    private String destination;

    @Option
    @DefaultValue("true")
    @Documentation("Use the jrxml template base name as the generated report file name.")
    private boolean useDefaultOutputName = true;

    // Shown only while useDefaultOutputName is false; with no initializer it stays null unless
    // set.
    @Option
    @ActiveIf(target = "useDefaultOutputName", value = "false")
    @Documentation("Base name (without extension) of the generated report file.")
    private String outputName;

    @Option
    @DefaultValue("dd-MM-yyyy")
    @Documentation("Source date pattern used to parse date columns from the CSV source file.")
    private String sourceDatePattern = "dd-MM-yyyy";

    // Defaults to true, so a failure stops the job unless this is switched off in the "Advanced"
    // form.
    @Option
    @DefaultValue("true")
    @Documentation("Stop the job on the first error. When disabled, errors are logged and the job continues.")
    private boolean dieOnError = true;
}
