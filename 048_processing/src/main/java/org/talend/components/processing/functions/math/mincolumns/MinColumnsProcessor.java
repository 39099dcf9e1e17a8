/*
 * Exposes the min-of-columns function as a processor named MinColumns in the multi-column scope.
 * It wraps a MinColumns built from the configuration so that the shared FunctionProcessor handles
 * the records.
 */
package org.talend.components.processing.functions.math.mincolumns;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "MinColumns")
@Documentation("Min of columns.")
@Function(scopes = { Function.Scope.MULTI_COLUMNS })
public class MinColumnsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 3735708731289984462L;

    public MinColumnsProcessor(final MinColumnsConfiguration configuration, final RecordBuilderFactory recordBuilderFactory) {
        // The function receives only the configuration, while the record builder factory goes
        // unchanged to the parent.
        super(new MinColumns(configuration), recordBuilderFactory);
    }
}
