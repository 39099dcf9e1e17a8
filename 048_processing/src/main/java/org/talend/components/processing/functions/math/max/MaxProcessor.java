/*
 * Declares the "Max" processor component. It wraps a Max built from the given configuration and
 * passes it to FunctionProcessor with the record builder factory.
 */
package org.talend.components.processing.functions.math.max;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * COLUMN scope: the processor is tied to one chosen column, while the second operand comes from
 * its configuration.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Max")
@Documentation("Max with another column or a value.")
@Function(scopes = Function.Scope.COLUMN)
public class MaxProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -8321683156012060005L;

    public MaxProcessor(final MaxConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance creates its own Max around the given configuration.
        super(new Max(configuration), recordBuilderFactory);
    }
}
