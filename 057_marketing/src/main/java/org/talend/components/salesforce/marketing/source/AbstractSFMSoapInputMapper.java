/*
 * Base partition mapper for the SOAP input. It holds the configuration, the four services and the
 * connection the framework injects, reports a fixed size, and hands all of them to each
 * SFMSoapInput worker it creates.
 */
package org.talend.components.salesforce.marketing.source;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;

import org.talend.components.salesforce.marketing.service.soap.RecordBuilderService;
import org.talend.components.salesforce.marketing.service.soap.SoapConnectionService;
import org.talend.components.salesforce.marketing.service.soap.SoapMethodService;
import org.talend.components.salesforce.marketing.service.soap.SoapResponseService;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.service.connection.Connection;

@RequiredArgsConstructor
public abstract class AbstractSFMSoapInputMapper implements Serializable {

    private final SFMSoapInputConfiguration configuration;

    private final RecordBuilderService recordBuilderService;

    private final SoapConnectionService connectionService;

    private final SoapMethodService soapUtilService;

    private final SoapResponseService responseService;

    /**
     * Injected by the framework and transient, so it is not serialized with the mapper;
     * SFMSoapInput.init opens its own connection when this is null.
     */
    @Connection
    private transient SFMSoapEx soap;

    /**
     * The size is a constant 1, not measured from the data.
     */
    @Assessor
    public long estimateSize() {
        return 1L;
    }

    @Emitter
    public SFMSoapInput createWorker() {
        return new SFMSoapInput(configuration, recordBuilderService, connectionService, soapUtilService, responseService, soap);
    }

}
