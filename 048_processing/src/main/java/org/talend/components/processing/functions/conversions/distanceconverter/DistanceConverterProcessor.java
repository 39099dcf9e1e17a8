/*
 * Exposes the distance conversion as a column-scoped processor component named DistanceConverter,
 * at version 1. All record processing is inherited from FunctionProcessor, which is driven by the
 * DistanceConverter function created here.
 */
package org.talend.components.processing.functions.conversions.distanceconverter;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "DistanceConverter")
@Documentation("Convert distance from one unit to another.")
@Function(scopes = { Function.Scope.COLUMN })
public class DistanceConverterProcessor extends FunctionProcessor {
    private static final long serialVersionUID = -4673172551078525482L;

    public DistanceConverterProcessor(final DistanceConverterConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Wraps the configuration in the function and passes it, together with the record builder
        // factory, to the superclass.
        super(new DistanceConverter(configuration), recordBuilderFactory);
    }

}
