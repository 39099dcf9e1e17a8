// Stand-in for the stream library's CommonIOActionService: the base of the file connectors' services.
package org.talend.components.common.stream.service;

import org.talend.sdk.component.api.service.BaseService;

public class CommonIOActionService extends BaseService {
}
