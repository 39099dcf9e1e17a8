/*
 * Registers negation as a single-column processor component named NegateNumbers. It passes a
 * NegateNumbers function, built from the configuration, to the generic FunctionProcessor along
 * with the RecordBuilderFactory.
 */
package org.talend.components.processing.functions.math.negate;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "NegateNumbers")
@Documentation("Negate a column number.")
@Function(scopes = Function.Scope.COLUMN)
public class NegateNumbersProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 4751497817076899105L;

    /**
     * The function is built per processor from the given configuration.
     */
    public NegateNumbersProcessor(final NegateNumbersConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new NegateNumbers(configuration), recordBuilderFactory);
    }
}
