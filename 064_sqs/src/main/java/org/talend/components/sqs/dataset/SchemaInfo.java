package org.talend.components.sqs.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column of a studio schema: its label (record field), original name (message attribute name) and type
 * ("id_String", "id_Integer", "id_Short", "id_Long", "id_byte[]", ...).
 */
@Data
@GridLayout({ @GridLayout.Row({ "label", "originalDbColumnName", "talendType" }) })
@Documentation("Schema definition.")
public class SchemaInfo implements Serializable {

    // Record field name the column maps to; in tests it may differ from the attribute name, e.g.
    // label "n" reads attribute "count".
    @Option
    @Documentation("Column name.")
    private String label;

    // Message attribute, or system attribute such as Body, that the column reads or writes.
    @Option
    @Documentation("Db Column.")
    private String originalDbColumnName;

    @Option
    @Documentation("Column type.")
    private String talendType;
}
