/*
 * Registers the absolute-value operation as a column-scope processor named Absolute, at version 1,
 * for float, double and integer fields. The constructor wraps the configuration in a new Absolute
 * function and passes it with the record builder factory to FunctionProcessor.
 */
package org.talend.components.processing.functions.math.absolute;

import org.talend.components.extensions.AcceptedFields;
import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Absolute")
@Documentation("Calculate the absolute value for all the numeric values in this field.")
@Function(scopes = Function.Scope.COLUMN)
@AcceptedFields(dataTypes = { "float", "double", "integer" })
public class AbsoluteProcessor extends FunctionProcessor {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = 2511116895273726215L;

    public AbsoluteProcessor(
            final AbsoluteConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // Each processor builds its own Absolute, so the function instance is never shared between
        // processors.
        super(new Absolute(configuration), recordBuilderFactory);
    }
}
