/*
 * Describes how the input component reads a Samba file: the dataset to open, the file type, and
 * the format options for that type. getContentFormat picks the format settings the record reader
 * gets, based on fileType. Only the options block matching fileType is shown in the UI.
 */
package org.talend.components.samba.input;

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
@AllArgsConstructor
@NoArgsConstructor
@GridLayout({ @GridLayout.Row("dataset"), @GridLayout.Row("fileType"), @GridLayout.Row("csvConfiguration"),
        @GridLayout.Row("avroConfiguration"),@GridLayout.Row("excelConfiguration") })
@Documentation("TODO fill the documentation for this configuration")
public class SambaInputMapperConfiguration implements Serializable {

    @Option
    @Documentation("Dataset.")
    private SambaDataset dataset;

    // Defaults to JSON, the one type whose format settings are built in code rather than taken
    // from the user.
    @Option
    @Documentation("File type.")
    private FileType fileType = FileType.JSON;

    @Option
    @Documentation("CSV option .")
    @ActiveIf(target = "fileType", value = "CSV")
    private CSVConfiguration csvConfiguration;

    @Option
    @Documentation("AVRO option .")
    @ActiveIf(target = "fileType", value = "AVRO")
    private AvroConfiguration avroConfiguration;

    @Option
    @Documentation("EXCEL option .")
    @ActiveIf(target = "fileType", value = "EXCEL")
    private ExcelConfiguration excelConfiguration;

    // Called by SambaInputSource when it builds the reader; the result is paired with the same
    // fileType there.
    public ContentFormat getContentFormat() {
        switch (fileType) {
        case CSV: {
            // Returns the user's CSV options object itself, not a copy.
            return csvConfiguration;
        }
        case JSON: {
            // A new JsonConfiguration is built on every call. No JSON options are exposed, so
            // these fixed settings always apply.
            JsonConfiguration jsonConfiguration = new JsonConfiguration();
            jsonConfiguration.setJsonPointer("/");
            // Forces numbers to be read as doubles, so integer and decimal values share one
            // numeric type.
            jsonConfiguration.setForceDouble(true);
            return jsonConfiguration;
        }
        default: {
            // Any type other than CSV or JSON ends here, including AVRO and EXCEL even though
            // their option blocks can be shown.
            throw new ComponentException("Not support file type: " + fileType);
        }
        }

    }

}
