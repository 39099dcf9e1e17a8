/*
 * Registers the exponential operation as a column-scope processor named ExponentialNumbers, at
 * version 1. The constructor wraps the configuration in a new ExponentialNumbers function and
 * passes it with the record builder factory to FunctionProcessor. Like CosProcessor, it declares
 * no AcceptedFields.
 */
package org.talend.components.processing.functions.math.exponentialnumbers;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "ExponentialNumbers")
@Documentation("Exponential of a column number.")
@Function(scopes = Function.Scope.COLUMN)
public class ExponentialNumbersProcessor extends FunctionProcessor {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = 5082263858552886071L;

    public ExponentialNumbersProcessor(ExponentialNumbersConfiguration configuration,
            RecordBuilderFactory recordBuilderFactory) {
        super(new ExponentialNumbers(configuration), recordBuilderFactory);
    }

}
