/*
 * A serializable configuration bean for one output-schema column. Lombok @Data generates its
 * accessors, and each @Option field is bound from a key such as configuration.schema[0].label. The
 * GridLayout arranges the fields in four rows.
 */
package org.talend.components.json.validator;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column of the component's output schema as the studio describes it: name, database name, studio type
 * ({@code id_String}, {@code id_Dynamic}, ...), key/nullable flags, pattern, length, precision, default and comment.
 */
@Data
@GridLayout({ @GridLayout.Row({ "label", "originalDbColumnName", "talendType" }),
        @GridLayout.Row({ "key", "nullable", "pattern" }), @GridLayout.Row({ "length", "precision", "defaultValue" }),
        @GridLayout.Row("comment") })
@Documentation("Schema definition.")
public class SchemaInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Column name.")
    private String label;

    @Option
    @Documentation("Db Column.")
    private String originalDbColumnName;

    @Option
    @Documentation("Key.")
    private boolean key;

    @Option
    @Documentation("Column type.")
    private String talendType;

    // Defaults to true, so a column that sets nothing accepts nulls.
    @Option
    @Documentation("Nullable.")
    private boolean nullable = true;

    @Option
    @Documentation("Date pattern.")
    private String pattern;

    // Boxed, so an unset length stays null instead of reading as 0; precision works the same way.
    @Option
    @Documentation("Length.")
    private Integer length;

    @Option
    @Documentation("Precision.")
    private Integer precision;

    @Option
    @Documentation("Default value.")
    private String defaultValue;

    @Option
    @Documentation("Comment.")
    private String comment;
}
