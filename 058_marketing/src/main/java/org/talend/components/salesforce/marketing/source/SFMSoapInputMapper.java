/*
 * Declares the SOAP input partition mapper for Salesforce Marketing Cloud, passing the injected
 * configuration, record builder and SOAP services to AbstractSFMSoapInputMapper. Its split step
 * never divides the work, so the whole read runs as one partition handled by this same instance.
 */
package org.talend.components.salesforce.marketing.source;

import java.util.Collections;
import java.util.List;

import org.talend.components.salesforce.marketing.service.soap.RecordBuilderService;
import org.talend.components.salesforce.marketing.service.soap.SoapConnectionService;
import org.talend.components.salesforce.marketing.service.soap.SoapMethodService;
import org.talend.components.salesforce.marketing.service.soap.SoapResponseService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.meta.Documentation;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "SalesforceMarketingInput")
@PartitionMapper(name = "Input")
@Documentation("Reads records from Salesforce Marketing Cloud using the SOAP API.")
public class SFMSoapInputMapper extends AbstractSFMSoapInputMapper {

    /**
     * The component framework injects these services. soapUtilService fills the parent's
     * SoapMethodService slot, so the argument order must match the parent constructor.
     */
    public SFMSoapInputMapper(
            final SFMSoapInputConfiguration configuration,
            final RecordBuilderService recordBuilderService,
            final SoapConnectionService connectionService,
            final SoapMethodService soapUtilService,
            final SoapResponseService responseService) {
        super(configuration, recordBuilderService, connectionService, soapUtilService, responseService);
    }

    /**
     * Ignores the requested bundle size: whether it is 4 or 0, the result is a one-element list
     * holding this mapper, so reads never run in parallel.
     */
    @Split
    public List<SFMSoapInputMapper> split(@PartitionSize final long bundles) {
        return Collections.singletonList(this);
    }
}
