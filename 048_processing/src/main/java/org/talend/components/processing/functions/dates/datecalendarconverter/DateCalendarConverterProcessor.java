/*
 * Exposes the calendar conversion as a column-scoped processor. The constructor builds a
 * DateCalendarConverter from the configuration and passes it, together with the record builder
 * factory, to the FunctionProcessor base, which handles the records.
 */
package org.talend.components.processing.functions.dates.datecalendarconverter;

import org.talend.components.extensions.Function;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Convert the date of the fields.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "DateCalendarConverter")
@Documentation("Convert date from one calendar to another. Available calendars are: Gregorian, Hijri, Japanese, " +
        "Minguo and ThaiBuddhist.")
@Function(scopes = Function.Scope.COLUMN, helpPageId="convert_dates")
@RequiredMetadata(dataTypes = true, statistics = "patternFrequencies")
public class DateCalendarConverterProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -5327916601499251533L;

    /**
     * Each processor instance gets its own converter, built inline because the call to super must
     * come first in the constructor.
     */
    public DateCalendarConverterProcessor(final DateCalendarConverterConfiguration configuration, final RecordBuilderFactory recordBuilderFactory) {
        super(new DateCalendarConverter(configuration), recordBuilderFactory);
    }

}
