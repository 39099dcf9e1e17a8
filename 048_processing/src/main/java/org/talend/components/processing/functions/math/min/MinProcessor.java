/*
 * Exposes the Min function as a processor named Min in the single-column scope. It wraps a Min
 * built from the configuration so that the shared FunctionProcessor can apply it to records.
 */
package org.talend.components.processing.functions.math.min;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Min")
@Documentation("Min with another column or a value.")
@Function(scopes = { Function.Scope.COLUMN })
public class MinProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 5540946915297829024L;

    public MinProcessor(final MinConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // The function receives only the configuration, while the record builder factory goes to
        // the parent processor.
        super(new Min(configuration), recordBuilderFactory);
    }
}
