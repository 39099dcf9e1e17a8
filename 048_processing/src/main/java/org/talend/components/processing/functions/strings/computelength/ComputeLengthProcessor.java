/*
 * Exposes ComputeLength as a version 1 processor named ComputeLength with column scope, wrapping a
 * ComputeLength built from the configuration in the shared FunctionProcessor together with the
 * record builder factory.
 */
package org.talend.components.processing.functions.strings.computelength;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ComputeLength")
@Documentation("Extract the number of digits from a value (23562 -> 5).")
@Function(scopes = Function.Scope.COLUMN)
public class ComputeLengthProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4868779426727888753L;

    public ComputeLengthProcessor(
            final ComputeLengthConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // The processor keeps no state of its own; the wrapped function carries the configuration.
        super(new ComputeLength(configuration), recordBuilderFactory);
    }
}
