/*
 * Registers a column-scoped masking processor named MaskDataByDomain that requires both data types
 * and semantic types as metadata. It does no masking itself: it wraps the configuration in a
 * MaskDataByDomain function and passes that, with the record builder factory, to the
 * FunctionProcessor base class.
 */
package org.talend.components.processing.functions.datamasking.maskdatabydomain;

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
@Processor(name = "MaskDataByDomain")
@Documentation("Mask data according to the domain information of the column (anonymise anonymisation anonymize anonymization).")
@Function(scopes = Function.Scope.COLUMN, helpPageId = "masking_data")
@RequiredMetadata(dataTypes = true, semanticTypes = true)
public class MaskDataByDomainProcessor extends FunctionProcessor {

    private static final long serialVersionUID = 8342923038248759388L;

    /**
     * Builds one MaskDataByDomain function from the configuration each time a processor is
     * created. That function is the only argument that differs from other FunctionProcessor
     * subclasses.
     */
    public MaskDataByDomainProcessor(final MaskDataByDomainConfiguration configuration,
            final RecordBuilderFactory recordBuilderFactory) {
        super(new MaskDataByDomain(configuration), recordBuilderFactory);
    }

}
