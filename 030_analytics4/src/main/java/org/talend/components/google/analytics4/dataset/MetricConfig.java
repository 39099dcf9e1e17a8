/*
 * One requested metric of a report, given only by its API name, as a serializable configuration
 * option.
 */
package org.talend.components.google.analytics4.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("A metric requested.")
public class MetricConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("API name of the metric, e.g. sessions.")
    private String name;
}
