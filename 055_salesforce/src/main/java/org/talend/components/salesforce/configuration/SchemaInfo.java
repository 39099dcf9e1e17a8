package org.talend.components.salesforce.configuration;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column of the component's schema: its label, original column name, studio type (e.g. {@code id_String},
 * {@code id_Dynamic}) and date pattern.
 */
@Data
@GridLayout({ //
        @GridLayout.Row({ "label", "originalDbColumnName" }), //
        @GridLayout.Row({ "talendType", "pattern" }) //
})
@Documentation("Schema definition.")
public class SchemaInfo implements Serializable {

    @Option
    @Documentation("Column name.")
    private String label;

    // When empty, the label is used as the module field name.
    @Option
    @Documentation("Field name in the module.")
    private String originalDbColumnName;

    // Null takes the base schema type, else STRING; id_Dynamic adds no schema entry and no field
    // name.
    @Option
    @Documentation("Column type.")
    private String talendType;

    // Copied to the entry's field.pattern prop only when not empty.
    @Option
    @Documentation("Date pattern.")
    private String pattern;
}
