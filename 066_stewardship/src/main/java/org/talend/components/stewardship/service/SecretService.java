/*
 * Masks a secret inside text so the secret stays out of error messages built by the stewardship
 * services.
 */
package org.talend.components.stewardship.service;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class SecretService extends BaseService {

    public String replaceSecret(final String where, final String secret) {
        // Every occurrence, matched literally (via Pattern.quote) and case-insensitively, becomes
        // ****. Null text or an empty secret returns the text unchanged.
        if (where == null || StringUtils.isEmpty(secret)) {
            return where;
        }
        return where.replaceAll("(?i)" + Pattern.quote(secret), "****");
    }
}
