/*
 * Exposes the replace-on-value function as a processor for either a single column or a whole
 * dataset. It builds a ReplaceOnValue from its configuration and hands it to the base
 * FunctionProcessor together with the record builder factory.
 */
package org.talend.components.processing.functions.strings.replaceonvalue;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ReplaceOnValue")
@Documentation("Replace cells or parts of cells which contain a specific value.")
@Function(scopes = { Function.Scope.COLUMN, Function.Scope.DATASET }, helpPageId = "regular_expressions")
public class ReplaceOnValueProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 789577537344631447L;

    // The function and the processor share this same configuration object.
    public ReplaceOnValueProcessor(ReplaceOnValueConfiguration configuration, RecordBuilderFactory recordBuilderFactory) {
        super(new ReplaceOnValue(configuration), recordBuilderFactory);
    }
}
