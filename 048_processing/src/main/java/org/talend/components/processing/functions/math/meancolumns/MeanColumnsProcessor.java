/*
 * Declares the "MeanColumns" processor component. It wraps a MeanColumns built from the given
 * configuration and passes it to FunctionProcessor with the record builder factory.
 */
package org.talend.components.processing.functions.math.meancolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * MULTI_COLUMNS scope means the component is offered over several selected columns at once.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "MeanColumns")
@Documentation("Mean of columns.")
@Function(scopes = Function.Scope.MULTI_COLUMNS)
public class MeanColumnsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -3005242184211100648L;

    public MeanColumnsProcessor(final MeanColumnsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance creates its own MeanColumns around the given configuration.
        super(new MeanColumns(configuration), recordBuilderFactory);
    }
}
