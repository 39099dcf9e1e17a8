/*
 * Exposes the Modulo function as a processor named Modulo in the single-column scope. It wraps a
 * Modulo built from the configuration so that the shared FunctionProcessor applies it to records.
 */
package org.talend.components.processing.functions.math.modulo;

import org.talend.components.extensions.Function;
import org.talend.components.processing.functions.FunctionProcessor;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Processor(name = "Modulo")
@Documentation("Computing the resulting modulo of a division.")
@Function(scopes = { Function.Scope.COLUMN })
public class ModuloProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 6659811072157262053L;

    public ModuloProcessor(final ModuloConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        // The function receives only the configuration, while the record builder factory goes to
        // the parent processor.
        super(new Modulo(configuration), recordBuilderFactory);
    }
}
