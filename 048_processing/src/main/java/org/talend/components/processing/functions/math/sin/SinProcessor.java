/*
 * Declares the sine operation as a column-scoped processor named "Sin". It wraps the injected
 * configuration in a Sin function and passes that function, with the record builder factory, to
 * the generic FunctionProcessor base. The processor itself holds no state beyond what the base
 * keeps.
 */
package org.talend.components.processing.functions.math.sin;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Sin")
@Documentation("Compute the trigonometric sin from a column.")
@Function(scopes = Function.Scope.COLUMN)
public class SinProcessor extends FunctionProcessor {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -6310438925073622202L;

    public SinProcessor(final SinConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // A fresh Sin is built per processor from the configuration it receives, so changing the
        // settings requires a new processor instance.
        super(new Sin(configuration), recordBuilderFactory);
    }

}
