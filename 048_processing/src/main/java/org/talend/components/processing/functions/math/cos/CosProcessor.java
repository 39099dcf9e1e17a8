/*
 * Registers the cosine operation as a column-scope processor named Cos, at version 1. The
 * constructor wraps the configuration in a new Cos function and hands it, with the record builder
 * factory, to FunctionProcessor.
 */
package org.talend.components.processing.functions.math.cos;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Cos")
@Documentation("Compute the trigonometric cosine from a field.")
@Function(scopes = Function.Scope.COLUMN)
public class CosProcessor extends FunctionProcessor {

    /**
     * Serial Id for serialization.
     */
    private static final long serialVersionUID = -1415023699671403583L;

    public CosProcessor(final CosConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new Cos(configuration), recordBuilderFactory);
    }

}
