package org.talend.components.google.analytics4.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * A derived metric: a name and an expression over other metrics, e.g. "sessions/totalUsers".
 */
@Data
@Documentation("A derived metric.")
public class AdvancedMetricConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Name of the derived metric.")
    private String name;

    /**
     * The expression refers to other metrics by their API names, as in sessions/totalUsers.
     */
    @Option
    @Documentation("Expression of the metric over other metrics.")
    private String expression;
}
