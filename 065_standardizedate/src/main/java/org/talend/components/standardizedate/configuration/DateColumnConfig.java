/*
 * Holds one entry of the dateColumns list: the source column name, the pattern attached to its
 * standardized output, and an optional replacement name for dynamic schemas. Lombok generates the
 * accessors, equals/hashCode and the no-arg and all-args constructors, and the grid layout shows
 * all three fields on a single row.
 */
package org.talend.components.standardizedate.configuration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One incoming column to standardize, the pattern recorded on its new standardized
 * output column, and an optional fact ("physical") column name. This is the per-column
 * selection carried by the "dateColumns" array.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@GridLayout(@GridLayout.Row({ "column", "pattern", "factColumn" }))
@Documentation("An incoming column to standardize, and the pattern recorded on its new standardized output column.")
public class DateColumnConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // Mandatory; the editor suggests names taken from the incoming schema's entries.
    @Option
    @Required
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.INCOMING_SCHEMA_ENTRY_NAMES)
    @Documentation("The incoming schema column to standardize. This column is left unchanged; a new \"<COLUMN>_STANDARDIZED\" Date column is added alongside it.")
    private String column;

    // The initializer repeats the default-value text so an instance built in code through the
    // no-arg constructor gets the same default the editor shows; it also equals
    // StandardizeDateConstants.DEFAULT_OUTPUT_PATTERN.
    @Option
    @DefaultValue("yyyy-MM-dd'T'HH:mm:ss")
    @Documentation("The date/time pattern (java.time.format.DateTimeFormatter syntax, e.g. \"dd/MM/yyyy\") recorded as the Pattern of the new standardized-output column (a real Date value, not formatted text). Input parsing is unaffected - it always uses the shared built-in / Additional Patterns candidate list.")
    private String pattern = "yyyy-MM-dd'T'HH:mm:ss";

    // Starts as an empty string rather than null, and the two-argument constructor keeps it empty,
    // so an unset value is represented as "".
    @Option
    @Documentation("The actual physical column name to use instead of Column when the incoming schema is dynamic and Column is not known/resolvable at design time. Left empty by default. When set, it is used both to resolve the incoming record's actual field at runtime (see StandardizeDateService#standardize) and, in place of Column, to name the new standardized-output column - on the \"Guess Schema\" action (discoverSchemaExtended) as well as at runtime - so the produced column matches the dynamic schema's actual physical field name.")
    private String factColumn = "";

    // Delegates to the all-args constructor, e.g. new DateColumnConfig("ORDER_DATE", "dd/MM/yyyy")
    // gives column ORDER_DATE, pattern dd/MM/yyyy and an empty factColumn.
    public DateColumnConfig(final String column, final String pattern) {
        this(column, pattern, "");
    }
}
