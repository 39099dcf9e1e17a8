/*
 * Holds the settings for the Samba output: the target dataset, whether missing directories are
 * created, the file type and the per-type format options. Each option group is shown only when its
 * file type is selected. getContentFormat turns the chosen type into the ContentFormat that the
 * output uses to build and initialise its record writer.
 */
package org.talend.components.samba.output;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.components.common.stream.format.ContentFormat;
import org.talend.components.common.stream.format.avro.AvroConfiguration;
import org.talend.components.common.stream.format.csv.CSVConfiguration;
import org.talend.components.common.stream.format.excel.ExcelConfiguration;
import org.talend.components.common.stream.format.json.JsonConfiguration;
import org.talend.components.samba.common.FileType;
import org.talend.components.samba.common.SambaDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({
              @GridLayout.Row({ "dataset" }),
              @GridLayout.Row({ "fileType" }),
              @GridLayout.Row({ "csvConfiguration" }),
              @GridLayout.Row({ "avroConfiguration" }),
              @GridLayout.Row({ "excelConfiguration" }),
              @GridLayout.Row({ "createDir" })
})
@Documentation("Samba output configuration.")
@NoArgsConstructor
@AllArgsConstructor
public class SambaOutputConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SambaDataset dataset;

    @Option
    @Documentation("Whether to create the non-exist directory.")
    private boolean createDir = true;

    // Defaults to JSON, which needs no user-supplied format options because getContentFormat
    // builds them itself.
    @Option
    @Documentation("File type.")
    private FileType fileType = FileType.JSON;

    @Option
    @Documentation("CSV option .")
    @ActiveIf(target = "fileType", value = "CSV")
    private CSVConfiguration csvConfiguration;

    @Option
    @Documentation("AVRO option.")
    @ActiveIf(target = "fileType", value = "AVRO")
    private AvroConfiguration avroConfiguration;

    @Option
    @Documentation("EXCEL option .")
    @ActiveIf(target = "fileType", value = "EXCEL")
    private ExcelConfiguration excelConfiguration;

    // For CSV the user's CSV options are returned as they are. For JSON a fresh configuration is
    // built on every call, with pointer "/" and doubles forced. Any other file type throws
    // ComponentException, so the AVRO and EXCEL option fields are never read here.
    public ContentFormat getContentFormat() {
        switch (fileType) {
        case CSV:
            return csvConfiguration;
        case JSON:
            JsonConfiguration jsonConfiguration = new JsonConfiguration();
            jsonConfiguration.setJsonPointer("/");
            jsonConfiguration.setForceDouble(true);
            return jsonConfiguration;
        default:
            throw new ComponentException("Not support file type: " + fileType);
        }
    }

}
