/*
 * Holds the DSQL processor's user settings: an output schema, the query, the input column holding
 * JSON, and how the result is emitted. The main tab shows the schema and query, and the rest sits
 * in an Advanced tab. Some options appear only when others hold given values.
 */
package org.talend.components.dsql4json.processor;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable.Name;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.configuration.ui.widget.Structure.Type;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
    @GridLayout({
        @GridLayout.Row({ "schema" }),
        @GridLayout.Row({ "dsqlQuery" }) }),
    @GridLayout(names = "Advanced", value = { @GridLayout.Row("inputColumnName"), @GridLayout.Row("setOutputColumn"),
            @GridLayout.Row("outputColumnMode"), @GridLayout.Row("outputColumnName"), @GridLayout.Row("emitMultiRows"),
            @GridLayout.Row("enabledJavaFunctionsCalls") }) })
@Documentation("DSQL processor configuration.")
public class Dsql4JsonConfig implements Serializable {
    private static final long serialVersionUID = -645754974472108638L;
    
    // Marked as an output structure, so this list describes the columns the processor emits.
    @Option
    @Structure(type = Type.OUT)
    @Documentation("Schema.")
    private List<String> schema;


    // Required, so the component is not valid until a query is entered; it is edited in a code
    // widget tagged dsql.
    @Option
    @Code("dsql")
    @Documentation("The DSQL query to execute.")
    @Required
    private String dsqlQuery;

    @Option
    @Documentation("Enable emit multiple rows.")
    boolean emitMultiRows = false;

    @Option
    @Documentation("Enable Java functions calls.")
    private boolean enabledJavaFunctionsCalls;

    // Suggestions are drawn from the entry names of the incoming schema.
    @Option
    @BuiltInSuggestable(Name.INCOMING_SCHEMA_ENTRY_NAMES)
    @Documentation("The name of column in input schema containing the JSON content.")
    private String inputColumnName;

    @Option
    @Documentation("Enable to specify output column(s) for the json result.")
    private boolean setOutputColumn = false;

    // Shown only when setOutputColumn is true, and defaults to SINGLE_COLUMN.
    @Option
    @ActiveIf(target = "setOutputColumn", value = "true")
    @Documentation("Select the  mode to emit the JSON result. 'Single column' mode will emit the JSON result into one column."
            + "'Multiple columns' mode will mapping the output result to schema columns.")
    private OutputColumnMode outputColumnMode = OutputColumnMode.SINGLE_COLUMN;

    // Visible only when both conditions hold. For example, with setOutputColumn true but mode
    // MULTIPLE_COLUMNS, it stays hidden. Suggestions come from the current schema's entry names.
    @Option
    @BuiltInSuggestable(Name.CURRENT_SCHEMA_ENTRY_NAMES)
    @Documentation("The name of output column for JSON result.")
    @ActiveIfs(operator = ActiveIfs.Operator.AND, value = { //
            @ActiveIf(target = "setOutputColumn", value = "true"), //
            @ActiveIf(target = "outputColumnMode", value = "SINGLE_COLUMN")
    })
    private String outputColumnName;

    // The ActiveIf on outputColumnName matches the constant by its name string "SINGLE_COLUMN", so
    // renaming a constant also requires changing that condition.
    public enum OutputColumnMode {
        SINGLE_COLUMN,
        MULTIPLE_COLUMNS
    }
}
