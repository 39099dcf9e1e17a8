/*
 * Holds the settings of the extended JDBC output: the base output configuration, Redshift
 * bulk-load options for S3 staging and COPY behaviour, and an SQLDWH block. Most options are shown
 * only when the dataset's connection type and the output action match, through ActiveIf conditions
 * on sibling paths. Lombok generates the accessors, except two getters written by hand that
 * normalise the upload directory and gate the invalid-character replacement.
 */
package org.talend.components.jdbc.ee;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;

import org.talend.components.extension.Reference;
import org.talend.components.jdbc.configuration.OutputConfig;
import org.talend.components.jdbc.ee.redshift.configuration.S3Connection;
import org.talend.components.jdbc.ee.sqldwh.config.SQLDWHExtendedConfig;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The main layout lists every option; the Advanced layout repeats only the SQLDWH block and the
 * base output configuration.
 */
@Data
@GridLayouts({ @GridLayout({ @GridLayout.Row("outputConfig"), @GridLayout.Row("s3Connection"), @GridLayout.Row("s3Bucket"), @GridLayout.Row("uploadDirectory"),
        @GridLayout.Row("inputValidation"), @GridLayout.Row({"useInvalidCharReplacement", "invalidCharReplacement"}), @GridLayout.Row("vacuum"), @GridLayout.Row("sqldwhExtendedConfig") }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("sqldwhExtendedConfig"), @GridLayout.Row("outputConfig") })})
public class OutputExtendedConfig implements Serializable {

    @Option
    @Documentation("The simple output configuration.")
    private OutputConfig outputConfig;

    // Visible only when the connection type is Redshift and the action is BULK_LOAD; the Reference
    // bindings copy accessKey and secretKey from the referenced configuration into this
    // connection.
    @Option
    @Documentation("S3 credentials for redshift bulk load.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Reference(configurationId = "ZmlsZWlvI0ZpbGVJTyNkYXRhc3RvcmUjUzNEYXRhU3RvcmU",
            bindings = { @Reference.Bindings(from = "configuration.accessKey", to = "configuration.s3Connection.accessKey"),
                    @Reference.Bindings(from = "configuration.secretKey", to = "configuration.s3Connection.secretKey") })
    private S3Connection s3Connection;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Documentation("S3 bucket for redshift bulk load.")
    private String s3Bucket;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Documentation("S3 upload directory oath for redshift bulk load.")
    private String uploadDirectory;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Documentation("Checks the validity of the data file without actually loading the data. Use the NOLOAD parameter to make sure that your data file will load without any errors before running the actual data load. Running COPY with the NOLOAD parameter is much faster than loading the data because it only parses the files.")
    private boolean inputValidation = false;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Documentation("Activate the invalid character replacement.")
    private boolean useInvalidCharReplacement = false;

    // Depends only on the flag field, not directly on Redshift and BULK_LOAD, though the flag
    // itself is shown only under those conditions.
    @Option
    @ActiveIf(target = "../useInvalidCharReplacement", value = "true")
    @Documentation("ACCEPTINVCHARS instructs COPY to replace each invalid character with a specified valid character and continue with the load operation. You can specify any valid ASCII character, except NULL, as the replacement character. The default replacement character is a question mark ( ? ). COPY replaces multibyte characters with a replacement string of equal length. For example, a 4-byte character would be replaced with '????'.")
    private String invalidCharReplacement;

    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "Redshift"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    @Documentation("A vacuum recovers the space from deleted rows and restores the sort order.")
    private boolean vacuum = true;

    // Shown only for SQLDWH connections doing BULK_LOAD, the counterpart of the Redshift-only
    // options above.
    @Option
    @Documentation("SQLDWH config.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "../outputConfig.dataset.connection.dbType", value = "SQLDWH"),
            @ActiveIf(target = "../outputConfig.actionOnData", value = "BULK_LOAD")})
    private SQLDWHExtendedConfig sqldwhExtendedConfig;

    // A 32-character hex string made from a random UUID with its hyphens removed, fixed when the
    // instance is created; being final, Lombok gives it a getter but no setter.
    final String randomIdentifier = UUID.randomUUID().toString().replaceAll("-", "");

    // Normalises the path to no leading and one trailing slash, so "/data/in" becomes "data/in/".
    // Only one leading slash is stripped, so "//a" becomes "/a/", and "/" becomes empty and then
    // gains a slash, returning "/".
    public String getUploadDirectory() {
        if (uploadDirectory != null && !uploadDirectory.isEmpty()) {
            String uploadDir = uploadDirectory;
            if (uploadDir.startsWith("/")) {
                uploadDir = uploadDir.substring(1);
            }
            if (!uploadDir.endsWith("/")) {
                return uploadDir + "/";
            }
            return uploadDir;
        }
        // Null and empty values are returned as they are.
        return uploadDirectory;
    }

    // Replaces the generated getter so the flag counts only with a usable replacement: true plus
    // "?" gives true, while true plus "  " or null gives false.
    public boolean isUseInvalidCharReplacement() {
        return useInvalidCharReplacement && invalidCharReplacement != null && !invalidCharReplacement.trim().isEmpty();
    }

}
