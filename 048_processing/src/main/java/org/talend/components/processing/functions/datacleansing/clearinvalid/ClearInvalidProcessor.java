/*
 * Registers invalid-value clearing as a column-scoped processor that declares it needs both
 * data-type and semantic-type metadata. It holds no logic itself: it wraps a ClearInvalid built
 * from the configuration and passes it, with the record builder factory, to FunctionProcessor,
 * which drives the work on each record.
 */
package org.talend.components.processing.functions.datacleansing.clearinvalid;

import org.talend.components.extensions.Function;
import org.talend.components.extensions.RequiredMetadata;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ClearInvalid")
@Documentation("Clear cells that contain a value recognized as invalid.")
@Function(scopes = { Function.Scope.COLUMN })
@RequiredMetadata(dataTypes = true, semanticTypes = true)
public class ClearInvalidProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 5767324091197826250L;

    public ClearInvalidProcessor(final ClearInvalidConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor instance gets its own function object; the configuration reaches the
        // function only through this constructor.
        super(new ClearInvalid(configuration), recordBuilderFactory);
    }
}
