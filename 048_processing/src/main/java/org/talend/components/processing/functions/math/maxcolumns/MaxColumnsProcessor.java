/*
 * Declares the "MaxColumns" processor component. It wraps a MaxColumns built from the
 * configuration and passes it to FunctionProcessor with the record builder factory.
 */
package org.talend.components.processing.functions.math.maxcolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * MULTI_COLUMNS scope sets this apart from the single-column processors such as Max.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "MaxColumns")
@Documentation("Max of columns.")
@Function(scopes = Function.Scope.MULTI_COLUMNS)
public class MaxColumnsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -1156619977973848675L;

    public MaxColumnsProcessor(final MaxColumnsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance gets its own MaxColumns around the given configuration.
        super(new MaxColumns(configuration), recordBuilderFactory);
    }
}
