/*
 * Registers the temperature conversion as a column-scoped processor named TemperaturesConverter,
 * at version 1. The constructor only builds a TemperaturesConverter from the configuration and
 * passes it, together with the record builder factory, to FunctionProcessor.
 */
package org.talend.components.processing.functions.conversions.temperaturesconverter;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "TemperaturesConverter")
@Documentation("Converts this column values to another temperature unit.")
@Function(scopes = Function.Scope.COLUMN)
public class TemperaturesConverterProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4193852482582134795L;

    public TemperaturesConverterProcessor(final TemperaturesConverterConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor gets its own function instance, so the compiled UnitConverter is not
        // shared between processors.
        super(new TemperaturesConverter(configuration), recordBuilderFactory);
    }

}
