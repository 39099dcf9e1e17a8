/*
 * Registers the Split function as a version 1 processor that works on columns, building a Split
 * from the configuration and handing it, with the record builder factory, to the shared
 * FunctionProcessor base.
 */
package org.talend.components.processing.functions.split.split;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Split")
@Documentation("Split the value in multiple fields based on the number of separators.")
@Function(scopes = Function.Scope.COLUMN)
public class SplitProcessor
        extends FunctionProcessor {

    private static final long serialVersionUID = 5937209698649004591L;

    public SplitProcessor(
            final SplitConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance wraps its own Split built from the given configuration.
        super(new Split(configuration), recordBuilderFactory);
    }
}
