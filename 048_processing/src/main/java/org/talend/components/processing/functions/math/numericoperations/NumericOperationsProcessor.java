/*
 * Registers numeric operations as a single-column processor component named NumericOperations. It
 * wraps a NumericOperations function, built from the configuration, in the generic
 * FunctionProcessor together with the RecordBuilderFactory that it receives.
 */
package org.talend.components.processing.functions.math.numericoperations;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "NumericOperations")
@Documentation("Perform an operation/calculation on this column with another one or with a fixed value: Add/sum(+), multiply(x), substract(-), or divide(/) .")
@Function(scopes = Function.Scope.COLUMN)
public class NumericOperationsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4892089637340046544L;

    /**
     * Each processor builds its own NumericOperations from the given configuration.
     */
    public NumericOperationsProcessor(final NumericOperationsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new NumericOperations(configuration), recordBuilderFactory);
    }
}
