/*
 * Exposes ExtractDateTokens as a column-scoped processor. Its constructor wraps the configuration
 * in an ExtractDateTokens function and hands that, with the record builder factory, to
 * FunctionProcessor, which is not shown here.
 */
package org.talend.components.processing.functions.dates.extractdatetokens;

import org.talend.components.extensions.Function;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * The annotations declare that the function works on single columns and that it needs data types
 * and pattern-frequency statistics as input metadata.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ExtractDateTokens")
@Documentation("Create columns with year, month, day, hour, minute, second, etc.")
@Function(scopes = Function.Scope.COLUMN)
@RequiredMetadata(dataTypes = true, statistics = "patternFrequencies")
public class ExtractDateTokensProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4927772403611082860L;

    public ExtractDateTokensProcessor( //
            final ExtractDateTokensConfiguration configuration, //
            final RecordBuilderFactory recordBuilderFactory //
    ) {
        // One ExtractDateTokens function is created per processor instance, from the configuration
        // given at construction.
        super(new ExtractDateTokens(configuration), recordBuilderFactory);
    }
}
