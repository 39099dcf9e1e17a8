/*
 * Declares column summing as a processor named "SumColumns" that works across several columns, as
 * its MULTI_COLUMNS scope states. It wraps the configuration in a SumColumns function and passes
 * that function, with the record builder factory, to the generic FunctionProcessor base. The
 * processor adds no logic of its own.
 */
package org.talend.components.processing.functions.math.sumcolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "SumColumns")
@Documentation("Sum columns.")
@Function(scopes = Function.Scope.MULTI_COLUMNS)
public class SumColumnsProcessor extends FunctionProcessor {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -7433287660576732290L;

    public SumColumnsProcessor(final SumColumnsConfiguration configuration,
                         final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance builds its own SumColumns from the injected configuration, so
        // all records it processes use the same selection of fields.
        super(new SumColumns(configuration), recordBuilderFactory);
    }

}
