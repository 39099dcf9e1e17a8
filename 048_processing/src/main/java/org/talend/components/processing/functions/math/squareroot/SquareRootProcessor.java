/*
 * Declares the square root operation as a column-scoped processor named "SquareRoot". It wraps the
 * configuration in a SquareRoot function and hands that function, with the record builder factory,
 * to the generic FunctionProcessor base. The computation and the handling of negative values both
 * live in SquareRoot.
 */
package org.talend.components.processing.functions.math.squareroot;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "SquareRoot")
@Documentation("Square Root of a column number.")
@Function(scopes = Function.Scope.COLUMN)
public class SquareRootProcessor extends FunctionProcessor {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -6336395847301080724L;

    public SquareRootProcessor(final SquareRootConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // The function is created once, at construction, from the configuration supplied to this
        // processor. Every record the processor handles therefore shares those settings.
        super(new SquareRoot(configuration), recordBuilderFactory);
    }

}
