/*
 * Declares the "Logarithm" processor component. It builds a Logarithm from the given configuration
 * and passes it to FunctionProcessor together with the record builder factory.
 */
package org.talend.components.processing.functions.math.logarithm;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Logarithm")
@Documentation("Compute the base 10 logarithm from a column.")
@Function(scopes = Function.Scope.COLUMN)
public class LogarithmProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4489992601067170374L;

    public LogarithmProcessor(final LogarithmConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // A new Logarithm is built per processor instance, so each one keeps its own
        // configuration.
        super(new Logarithm(configuration), recordBuilderFactory);
    }
}
