/*
 * Registers coalescing as a processor scoped to multiple columns, declaring no required metadata.
 * It wraps a Coalesce built from the configuration and passes it, with the record builder factory,
 * to FunctionProcessor. How values are chosen, blanks included, lives in Coalesce; this class only
 * wires it up.
 */
package org.talend.components.processing.functions.datacleansing.coalesce;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Coalesce")
@Documentation("Retrieves the first not null value for each row among the selected fields.")
@Function(scopes = { Function.Scope.MULTI_COLUMNS })
public class CoalesceProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 4033141001305396733L;

    public CoalesceProcessor(final CoalesceConfiguration configuration, final RecordBuilderFactory recordBuilderFactory) {
        super(new Coalesce(configuration), recordBuilderFactory);
    }
}
