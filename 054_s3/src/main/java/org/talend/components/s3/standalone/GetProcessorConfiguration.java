/*
 * Option model of the S3 get component: which object to fetch and, when useSelect is on, how S3
 * Select reads it and how its result is written. The fields form ActiveIf chains. useSelect
 * enables the query, the input format and the output options. fileType then narrows them: header,
 * separator and the advanced CSV switch appear only for CSV, jsonType only for JSON, and
 * compression for CSV or JSON. configOutput and outputType control the output serialization block,
 * and globalMapInputStream hides the local file. The main form holds the object and query
 * settings, and the advanced form holds the CSV parameter tables and the output serialization.
 */
package org.talend.components.s3.standalone;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.components.s3.dataset.S3Dataset;
import org.talend.components.s3.tableenum.GetCompressedType;
import org.talend.components.s3.tableenum.GetCsvConfig;
import org.talend.components.s3.tableenum.GetFileType;
import org.talend.components.s3.tableenum.GetHeaderType;
import org.talend.components.s3.tableenum.GetJsonType;
import org.talend.components.s3.tableenum.GetOutputCsvConfig;
import org.talend.components.s3.tableenum.GetOutputType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Path;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Download of one object to a file, or an S3 Select query on it whose result goes to a file or to the
 * RECORDS_INPUTSTREAM variable.
 */
@Data
@GridLayouts({ @GridLayout({ @GridLayout.Row({ "dataset" }), @GridLayout.Row({ "bucket", "key" }),
        @GridLayout.Row({ "useSelect" }), @GridLayout.Row({ "query" }), @GridLayout.Row({ "fileType" }),
        @GridLayout.Row({ "headerType", "fieldSeparator" }), @GridLayout.Row({ "jsonType" }),
        @GridLayout.Row({ "compressedType" }), @GridLayout.Row({ "globalMapInputStream" }),
        @GridLayout.Row({ "file" }), @GridLayout.Row({ "dieOnError" }) }),
        @GridLayout(names = { GridLayout.FormType.ADVANCED }, value = { @GridLayout.Row({ "dataset" }),
                @GridLayout.Row({ "advanceCsv" }), @GridLayout.Row({ "csvConfiguration" }),
                @GridLayout.Row({ "configOutput" }), @GridLayout.Row({ "outputType" }),
                @GridLayout.Row({ "outputCsvConfig" }), @GridLayout.Row({ "jsonRecordDelimiter" }) }) })
@Documentation("Configuration for the S3 Get Component.")
public class GetProcessorConfiguration implements Serializable {

    @Option
    @Documentation("S3 Dataset.")
    private S3Dataset dataset;

    // bucket and key have no ActiveIf, so they are shown for both a plain download and a Select
    // query.
    @Option
    @Documentation("Name of the S3 bucket to access.")
    private String bucket;

    @Option
    @Documentation("The S3 key of the object.")
    private String key;

    @Option
    @Documentation("Query the object with S3 Select instead of downloading it.")
    private boolean useSelect;

    // The default query returns every row of the object, which S3 Select addresses as S3Object.
    @Option
    @ActiveIf(target = "useSelect", value = "true")
    @Documentation("S3 Select SQL expression.")
    private String query = "select * from S3Object";

    // CSV by default, which makes the CSV options below visible as soon as useSelect is turned on.
    @Option
    @ActiveIf(target = "useSelect", value = "true")
    @Documentation("Format of the object.")
    private GetFileType fileType = GetFileType.CSV;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "useSelect", value = "true"),
            @ActiveIf(target = "fileType", value = "CSV") })
    @Documentation("How the first line of a CSV object is treated.")
    private GetHeaderType headerType = GetHeaderType.NONE;

    // Defaults to a comma, and it applies only to a CSV object queried with Select.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "useSelect", value = "true"),
            @ActiveIf(target = "fileType", value = "CSV") })
    @Documentation("Field separator of a CSV object.")
    private String fieldSeparator = ",";

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "useSelect", value = "true"),
            @ActiveIf(target = "fileType", value = "JSON") })
    @Documentation("JSON layout of the object.")
    private GetJsonType jsonType = GetJsonType.DOCUMENT;

    // Active for CSV or JSON objects only. Any other fileType hides it.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "useSelect", value = "true"),
            @ActiveIf(target = "fileType", value = { "CSV", "JSON" }) })
    @Documentation("Compression of the object.")
    private GetCompressedType compressedType = GetCompressedType.NONE;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "useSelect", value = "true"),
            @ActiveIf(target = "fileType", value = "CSV") })
    @Documentation("Set advanced CSV input parameters.")
    private boolean advanceCsv;

    // Shown when advanceCsv is true, and advanceCsv itself appears only for a CSV object with
    // useSelect on. The list starts null.
    @Option
    @ActiveIf(target = "advanceCsv", value = "true")
    @Documentation("Advanced CSV input parameters.")
    private List<GetCsvConfig> csvConfiguration;

    @Option
    @ActiveIf(target = "useSelect", value = "true")
    @Documentation("Configure the output serialization.")
    private boolean configOutput;

    // CSV by default. Together with configOutput, it decides whether outputCsvConfig or
    // jsonRecordDelimiter is shown.
    @Option
    @ActiveIf(target = "configOutput", value = "true")
    @Documentation("Output format of the query result.")
    private GetOutputType outputType = GetOutputType.CSV;

    // Starts null, unlike the enum options, which all have defaults.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "configOutput", value = "true"),
            @ActiveIf(target = "outputType", value = "CSV") })
    @Documentation("CSV output parameters.")
    private List<GetOutputCsvConfig> outputCsvConfig;

    // Defaults to a newline between the JSON records of the result.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "configOutput", value = "true"),
            @ActiveIf(target = "outputType", value = "JSON") })
    @Documentation("Record delimiter of the JSON output.")
    private String jsonRecordDelimiter = "\n";

    @Option
    @ActiveIf(target = "useSelect", value = "true")
    @Documentation("Publish the query result as the RECORDS_INPUTSTREAM variable instead of writing a file.")
    private boolean globalMapInputStream;

    // Shown whenever globalMapInputStream is false. Since that flag defaults to false and is
    // editable only with useSelect on, a plain download always shows it.
    @Option
    @ActiveIf(target = "globalMapInputStream", value = "false")
    @Documentation("Local file to write.")
    @Path
    private String file;

    // Has no condition, so it applies to both a download and a Select query.
    @Option
    @Documentation("Stop execution on error.")
    private boolean dieOnError;
}
