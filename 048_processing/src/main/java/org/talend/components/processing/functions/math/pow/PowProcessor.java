/*
 * Declares the power operation as a column-scoped processor named "Pow". It builds a Pow function
 * from the injected configuration and hands that function, together with the record builder
 * factory, to the generic FunctionProcessor base. The processor adds no logic of its own; all
 * computation lives in Pow.
 */
package org.talend.components.processing.functions.math.pow;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Pow")
@Documentation("Pow with another column or a value.")
@Function(scopes = Function.Scope.COLUMN)
public class PowProcessor extends FunctionProcessor {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 6341943675361776219L;

    public PowProcessor(final PowConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance builds its own Pow, so every record this instance handles is
        // computed with the same configuration.
        super(new Pow(configuration), recordBuilderFactory);
    }

}
