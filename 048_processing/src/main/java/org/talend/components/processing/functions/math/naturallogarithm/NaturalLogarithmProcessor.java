/*
 * Registers the natural logarithm as a single-column processor component named NaturalLogarithm.
 * It wraps a NaturalLogarithm function, built from the configuration, in the generic
 * FunctionProcessor together with the RecordBuilderFactory.
 */
package org.talend.components.processing.functions.math.naturallogarithm;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "NaturalLogarithm")
@Documentation("Compute the Natural Logarithm from a column.")
@Function(scopes = Function.Scope.COLUMN)
public class NaturalLogarithmProcessor extends FunctionProcessor {

    private static final long serialVersionUID = -4326025178312424108L;

    /**
     * A new NaturalLogarithm is built for every processor, so the function always uses the
     * configuration passed here.
     */
    public NaturalLogarithmProcessor(final NaturalLogarithmConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new NaturalLogarithm(configuration), recordBuilderFactory);
    }
}
