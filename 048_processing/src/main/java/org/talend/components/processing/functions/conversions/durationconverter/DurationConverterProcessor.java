/*
 * Registers the duration conversion as a column-scoped processor named DurationConverter, at
 * version 1. The class holds no logic of its own. The constructor builds a DurationConverter from
 * the configuration and passes it, together with the record builder factory, to FunctionProcessor.
 */
package org.talend.components.processing.functions.conversions.durationconverter;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "DurationConverter")
@Documentation("Convert duration from one unit to another.")
@Function(scopes = Function.Scope.COLUMN)
public class DurationConverterProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 397423995116442232L;

    public DurationConverterProcessor(final DurationConverterConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance builds its own converter function, so the compiled converter is
        // not shared between instances.
        super(new DurationConverter(configuration), recordBuilderFactory);
    }

}
