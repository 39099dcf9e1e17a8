/*
 * Gathers what the output processor passes to the report service along with its buffered records:
 * the dataset (template, format, locale, encoding), the incoming schema, the target folder, the
 * file base name and the error policy. The schema entries are the kind RecordJRDataSource uses to
 * map report field names to record labels and to detect a dynamic column.
 */
package org.talend.components.jasper.output;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.jasper.common.SchemaInfo;
import org.talend.components.jasper.config.JasperDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Configuration of the Jasper output component: which dataset drives the report (template + output format) and the
 * schema of the incoming records.
 */
@GridLayouts({
        @GridLayout({
                @GridLayout.Row({ "dataset" }),
                @GridLayout.Row({ "schema" }),
                @GridLayout.Row({ "destination" }),
                @GridLayout.Row({ "fileName" })
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "dataset" }),
                @GridLayout.Row({ "dieOnError" })
        })
})
@Documentation("Configuration of the Jasper report output component.")
@Data
public class JasperOutputConfiguration implements Serializable {

    @Option
    @Documentation("The Jasper report definition (template and output format).")
    private JasperDataset dataset;

    // The OUT structure binds this list to the component's incoming schema; an entry with both an
    // original DB column name and a label lets a report field named CallDate read the record value
    // labelled CALLDATE.
    @Option
    @Structure(
            type = Structure.Type.OUT
    )
    @Documentation("Schema.")
    private List<SchemaInfo> schema;

    @Option
    @Documentation("Destination folder where the generated report file is written.")
    @Path(value = Path.Type.DIRECTORY)
    private String destination;

    @Option
    @DefaultValue("out")
    @Documentation("Base name (without extension) of the generated report file.")
    private String fileName = "out";

    @Option
    @DefaultValue("true")
    @Documentation("Stop the job on the first error. When disabled, errors are logged and the job continues.")
    private boolean dieOnError = true;

}
