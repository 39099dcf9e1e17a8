/*
 * Holds one schema entry, pairing a column label with a database column name, as serializable
 * configuration options whose accessors Lombok generates.
 */
package org.talend.components.bigtable.common;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayout({
        // Both options are shown side by side in a single layout row.
        @GridLayout.Row({ "label", "originalDbColumnName" })
})
@Documentation("Schema definition.")
public class SchemaInfo implements Serializable {

    @Option
    @Documentation("Column name.")
    private String label;

    @Option
    @Documentation("Db Column.")
    private String originalDbColumnName;
}
