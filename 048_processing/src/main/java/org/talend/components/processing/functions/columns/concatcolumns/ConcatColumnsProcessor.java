/*
 * Exposes ConcatColumns as a multi-column processor. The constructor wraps a new ConcatColumns
 * built from the configuration in FunctionProcessor, together with the record builder factory, and
 * the base class runs it over each record.
 */
package org.talend.components.processing.functions.columns.concatcolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ConcatColumns")
@Documentation("Join selected columns together.")
@Function(scopes = Function.Scope.MULTI_COLUMNS)
public class ConcatColumnsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -6397662471159075799L;

    public ConcatColumnsProcessor(final ConcatColumnsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new ConcatColumns(configuration), recordBuilderFactory);
    }
}
