/*
 * Exposes the Concat function as a single-column processor. The constructor wraps a Concat built
 * from the configuration in FunctionProcessor, together with the record builder factory, and that
 * base class does the work for each record.
 */
package org.talend.components.processing.functions.columns.concat;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Concat")
@Documentation("Join this column with another one.")
@Function(scopes = Function.Scope.COLUMN)
public class ConcatProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 5937209698649004591L;

    public ConcatProcessor(final ConcatConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // A new Concat is built for each processor instance, and each one holds the configuration
        // it was given.
        super(new Concat(configuration), recordBuilderFactory);
    }
}
