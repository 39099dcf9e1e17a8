/*
 * Publishes Contains as a version 1 column-scoped processor named Contains, wrapping a Contains
 * built from the configuration in FunctionProcessor with the record builder factory.
 */
package org.talend.components.processing.functions.strings.contains;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Contains")
@Documentation("Check if the cell contains the specified value.")
@Function(scopes = Function.Scope.COLUMN)
public class ContainsProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -7722499119356898268L;

    public ContainsProcessor(
            final ContainsConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Building Contains here fixes its result suffix from the target parameter known at
        // construction time.
        super(new Contains(configuration), recordBuilderFactory);
    }
}
