/*
 * Holds one row-key range of the Bigtable Input as two plain strings shown side by side; with from
 * r1 and to r3 the tests get rows r1 and r2 only.
 */
package org.talend.components.bigtable.source;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One row-key range: from (inclusive) to (exclusive).
 */
@Data
@GridLayout({ @GridLayout.Row({ "from", "to" }) })
@Documentation("Row key range.")
public class RangeTable implements Serializable {

    @Option
    @Documentation("First row key (inclusive).")
    private String from;

    @Option
    @Documentation("Last row key (exclusive).")
    private String to;
}
