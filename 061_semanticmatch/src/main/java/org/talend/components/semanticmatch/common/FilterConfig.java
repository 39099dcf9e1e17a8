/*
 * Holds one row of the metadata filter table as a serializable bean whose getters and setters
 * Lombok generates. The grid layout puts all four options on a single row.
 */
package org.talend.components.semanticmatch.common;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One metadata filter row: enabled flag, metadata key, comparison and value (IN/NOT_IN: comma-separated values).
 */
@Data
@GridLayout({ @GridLayout.Row({ "enable", "key", "action", "value" }) })
@Documentation("Metadata filter.")
public class FilterConfig implements Serializable {

    // Defaults to true, so a new row takes part until it is switched off.
    @Option
    @Documentation("Apply this filter.")
    private boolean enable = true;

    @Option
    @Documentation("Metadata key.")
    private String key;

    // Defaults to EQUAL, so a row compares by equality unless another action is chosen.
    @Option
    @Documentation("Comparison.")
    private FilterAction action = FilterAction.EQUAL;

    @Option
    @Documentation("Value.")
    private String value;
}
