/*
 * Checks that a token holds only characters allowed in an HTTP token. It fails with a user-facing
 * error naming the first bad position and character, and otherwise returns the token unchanged.
 */
package org.talend.components.stewardship.service;

import io.netty.handler.codec.http.HttpHeaderValidationUtil;

import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class Validator extends BaseService {

    @Service
    private StewardshipI18n dsI18n;

    public String validateToken(final String token) {
        // Netty returns -1 when every character is valid, or else the index of the first invalid
        // one.
        int invalidSymbolPos = HttpHeaderValidationUtil.validateToken(token);
        if (invalidSymbolPos != -1) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    dsI18n.illegalTokenFormat(invalidSymbolPos, token.charAt(invalidSymbolPos)));
        }
        return token;
    }
}
