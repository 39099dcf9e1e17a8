/*
 * Declares the SOAP output processor for Salesforce Marketing Cloud as a thin subclass of
 * AbstractSFMSoapOutput. Its constructor hands the injected configuration and services to the
 * parent, and its batch callback passes each group straight to the parent. Records arrive in
 * groups: afterGroup receives the buffered records and an emitter for results. All request
 * building, sending and response handling happen in the parent.
 */
package org.talend.components.salesforce.marketing.output;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.soap.SoapApiObjectService;
import org.talend.components.salesforce.marketing.service.soap.SoapConnectionService;
import org.talend.components.salesforce.marketing.service.soap.SoapResponseService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Version
@Icon(value = Icon.IconType.CUSTOM, custom = "SalesforceMarketingOutput")
@Processor(name = "Output")
@Documentation("Creates, updates, deletes, or schedules objects in Salesforce Marketing Cloud via the SOAP API.")
@Slf4j
public class SFMSoapOutput extends AbstractSFMSoapOutput {

    /**
     * Version id for Java serialization of processor instances; keep it stable unless the
     * serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The component framework supplies these arguments. They are forwarded in the same order, so
     * that order must match the parent constructor.
     */
    public SFMSoapOutput(
            final SFMSoapOutputConfiguration configuration,
            final SoapConnectionService connectionService,
            final SoapApiObjectService apiObjectService,
            final SoapResponseService responseService,
            final RecordBuilderFactory factory,
            final I18n i18n) {
        super(configuration, connectionService, apiObjectService, responseService, factory, i18n);
    }

    @Override
    @AfterGroup
    public void afterGroup(final List<Record> records, @Output OutputEmitter<Record> output) {
        super.afterGroup(records, output);
    }
}
