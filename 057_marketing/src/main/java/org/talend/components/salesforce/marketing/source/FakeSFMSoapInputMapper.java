/*
 * Registers the mapper under the name "FakeInput", with version 1 and a custom icon. It adds only
 * a constructor, which forwards its injected configuration and services to the base class, and a
 * split that never partitions.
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

@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SalesforceMarketingInput")
@PartitionMapper(name = "FakeInput")
@Documentation("Salesforce marketing SOAP Input mapper.")
public class FakeSFMSoapInputMapper extends AbstractSFMSoapInputMapper {

    /**
     * Services arrive by constructor injection; the connection is injected separately into the
     * base class's annotated field.
     */
    public FakeSFMSoapInputMapper(final SFMSoapInputConfiguration configuration, final RecordBuilderService recordBuilderService,
            final SoapConnectionService connectionService, final SoapMethodService soapUtilService,
            final SoapResponseService responseService) {
        super(configuration, recordBuilderService, connectionService, soapUtilService, responseService);
    }

    /**
     * Returns this mapper alone whatever bundle size is requested, so the input always runs as one
     * partition with one worker.
     */
    @Split
    public List<FakeSFMSoapInputMapper> split(@PartitionSize final long bundles) {
        return Collections.singletonList(this);
    }
}
