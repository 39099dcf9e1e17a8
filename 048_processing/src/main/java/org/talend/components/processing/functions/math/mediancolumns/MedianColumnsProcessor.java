/*
 * Exposes the median-of-columns function as a processor named MedianColumns in the multi-column
 * scope. The shared FunctionProcessor drives the record handling around a MedianColumns function
 * built from the configuration.
 */
package org.talend.components.processing.functions.math.mediancolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "MedianColumns")
@Documentation("Median of columns.")
@Function(scopes = { Function.Scope.MULTI_COLUMNS })
public class MedianColumnsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4039957025678526534L;

    public MedianColumnsProcessor(final MedianColumnsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // The function receives only the configuration, while the record builder factory goes
        // unchanged to the parent processor.
        super(new MedianColumns(configuration), recordBuilderFactory);
    }
}
