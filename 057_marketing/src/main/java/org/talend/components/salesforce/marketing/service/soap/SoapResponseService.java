/*
 * Maps a response's overall status string to a CommandLevelStatus and throws a localized
 * ComponentException for any status other than OK or MORE_DATA_AVAILABLE. The accepted status is
 * returned, so the caller can tell a complete result from one with more data still pending.
 */
package org.talend.components.salesforce.marketing.service.soap;

import org.talend.components.salesforce.marketing.common.OperationType;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.soap.data.CommandLevelStatus;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class SoapResponseService extends BaseService {

    @Service
    private I18n i18n;

    public CommandLevelStatus handleResponse(
            final String responseStatus, final OperationType operationType) {
        final CommandLevelStatus status = CommandLevelStatus.evaluate(responseStatus);
        if (status != CommandLevelStatus.OK
                && status != CommandLevelStatus.MORE_DATA_AVAILABLE) {
            // The message carries the operation name and the raw status string as it was received.
            throw new ComponentException(
                    i18n.errOperationFailed(operationType.getName(), responseStatus));
        }
        return status;
    }

}
