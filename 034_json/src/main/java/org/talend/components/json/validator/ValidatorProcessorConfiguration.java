/*
 * Holds the serializable settings for JSON schema validation: the output column definitions, the
 * mapping from input columns to schema URIs, error handling, schema draft version and character
 * encoding, along with their UI layout and visibility conditions. effectiveFileEncoding turns the
 * encoding choice into a charset name and rejects names the JVM does not know.
 */
package org.talend.components.json.validator;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts({ @GridLayout({ @GridLayout.Row("schema"), @GridLayout.Row("columnMappingParams"), @GridLayout.Row("dieOnError") }),
        @GridLayout(names = "Advanced", value = { @GridLayout.Row("setSchemaVersion"), @GridLayout.Row("schemaVersion"),
                @GridLayout.Row("encoding"), @GridLayout.Row("customEncoding") }) })
@Data
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
@Documentation("TODO fill the documentation for this configuration")
public class ValidatorProcessorConfiguration implements Serializable {

    private static final long serialVersionUID = -3391347885324225767L;

    // Column definitions that the writer turns into both the success and the reject output
    // schemas. The list starts empty, so a fresh instance never hands a null list to the schema
    // builders.
    @Option
    @Structure(type = Structure.Type.OUT)
    @Documentation("The schema of the component.")
    private List<SchemaInfo> schema = new ArrayList<>();

    @Option
    @Documentation("Mode Type.")
    private ModeType modeType = ModeType.FLOW_MODE;

    @Option
    @Documentation("Whether to set the JSON schema draft version when it's not defined in the schema.")
    private boolean setSchemaVersion;

    // Only shown when setSchemaVersion is true. V202012 is the preselected draft.
    @Option
    @ActiveIf(target = "setSchemaVersion", value = "true")
    @Documentation("Schema version.")
    private SchemaVersion schemaVersion = SchemaVersion.V202012;

    @Option
    @ActiveIf(target = "modeType", value = "FILE_MODE")
    @Documentation("Schema URI.")
    private String schemaURI;

    @Option
    @ActiveIf(target = "modeType", value = "FILE_MODE")
    @Documentation("JSON file.")
    private String jsonFile;

    // Each entry maps an input column name (key) to the schema URI (value) used to validate that
    // column. When the writer builds its lookup map, a duplicated key keeps only its last value.
    @Option
    @ActiveIf(target = "modeType", value = "FLOW_MODE")
    @Documentation("Allocate.")
    @Required
    private List<Param> columnMappingParams = new ArrayList<>();

    @Option
    @ActiveIf(target = "modeType", value = "FLOW_MODE")
    @Documentation("Encoding.")
    private Encoding encoding = Encoding.UTF8;

    // Only shown when both conditions hold, and only read by effectiveFileEncoding when encoding
    // is OTHER.
    @Option
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { @ActiveIf(target = "modeType", value = "FLOW_MODE"),
            @ActiveIf(target = "encoding", value = "OTHER") })
    @Documentation("Your custom file encoding format.")
    private String customEncoding;

    // When true, the writer rethrows any validation error instead of turning it into a violation
    // or a logged, dropped record.
    @Option
    @Documentation("DieOnError.")
    private boolean dieOnError;

    // For OTHER, returns the custom name unchanged once Charset.forName accepts it, so a name such
    // as "UTF-9" fails here with a ComponentException rather than later. For any other choice, it
    // returns the enum's own charset value.
    public String effectiveFileEncoding() {
        if (Encoding.OTHER == getEncoding()) {
            try {
                // Called only for its exceptions: a null, illegal or unsupported name throws, and
                // each such failure is logged and rewrapped below.
                Charset.forName(customEncoding);
                return getCustomEncoding();
            } catch (Exception e) {
                String msg = String.format("Encoding not supported %s.", getCustomEncoding());
                log.error("[effectiveFileEncoding] {}", msg);
                throw new ComponentException(msg);
            }
        } else {
            return getEncoding().getEncodingCharsetValue();
        }
    }

    public enum ModeType {
        FLOW_MODE,
    }

    // Schema draft choices, listed newest first.
    public enum SchemaVersion {
        V202012,
        V201909,
        V7,
        V6,
        V4,
    }

}
