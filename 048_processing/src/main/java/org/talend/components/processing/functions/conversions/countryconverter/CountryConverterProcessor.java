/*
 * Exposes the country conversion as a column-scoped processor component named CountryConverter, at
 * version 1. The component has no logic of its own: all record handling comes from
 * FunctionProcessor, which is driven by the CountryConverter function created here.
 */
package org.talend.components.processing.functions.conversions.countryconverter;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "CountryConverter")
@Documentation("Convert a country name to an ISO-3166 country code (alpha-2, alpha-3 or numeric) or vice versa.")
@Function(scopes = {Function.Scope.COLUMN })
public class CountryConverterProcessor extends FunctionProcessor {
    private static final long serialVersionUID = -4673172551078525482L;

    public CountryConverterProcessor(final CountryConverterConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Builds the function from the configuration and passes it, together with the record
        // builder factory, to the superclass.
        super(new CountryConverter(configuration), recordBuilderFactory);
    }
}
