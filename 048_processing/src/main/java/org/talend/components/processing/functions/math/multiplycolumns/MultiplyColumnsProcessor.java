/*
 * Exposes the column product as a processor component named MultiplyColumns, marked for
 * multi-column scope. The component does no work of its own: it hands a MultiplyColumns function
 * and the RecordBuilderFactory to the generic FunctionProcessor.
 */
package org.talend.components.processing.functions.math.multiplycolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "MultiplyColumns")
@Documentation("Multiply columns.")
@Function(scopes = Function.Scope.MULTI_COLUMNS)
public class MultiplyColumnsProcessor extends FunctionProcessor {

    /**
     * serial version UID
     */
    private static final long serialVersionUID = 8712558429787490107L;

    /**
     * Each processor builds its own MultiplyColumns from the configuration it receives, so the
     * function always matches that configuration.
     */
    public MultiplyColumnsProcessor(final MultiplyColumnsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new MultiplyColumns(configuration), recordBuilderFactory);
    }

}
