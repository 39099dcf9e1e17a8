/*
 * Exposes clear-matching as a column-scoped processor that requires data-type metadata, which the
 * boolean check in ClearMatching relies on, and links its help page to regular expressions. It
 * wraps a ClearMatching built from the configuration and hands it, with the record builder
 * factory, to FunctionProcessor for record handling.
 */
package org.talend.components.processing.functions.datacleansing.clearmatching;

import org.talend.components.extensions.ClearMatchingType;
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
@Processor(name = "ClearMatching")
@Documentation("Clear cells that match the value.")
@Function(scopes = { Function.Scope.COLUMN },
        helpPageId = "regular_expressions")
@ClearMatchingType
@RequiredMetadata(dataTypes = true)
public class ClearMatchingProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 2733225220183037453L;

    public ClearMatchingProcessor(final ClearMatchingConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new ClearMatching(configuration), recordBuilderFactory);
    }
}
