/*
 * Holds the raw authorization string of a data preparation token and hands an expiry up to Token.
 * It comes in two forms: JWT, built from a header value by reading the signed payload's exp claim,
 * and PAT, which passes -1 because it has no parsed expiry.
 */
package org.talend.components.dataprep.security;

import com.nimbusds.jose.JWSObject;

import java.text.ParseException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public abstract class PreparationToken extends Token {

    private static final long serialVersionUID = -4681840552079128643L;

    private final String authorization;

    protected PreparationToken(final String authorization, final long expiration) {
        super(expiration);
        this.authorization = authorization;
    }

    public static class JWT extends PreparationToken {

        private static final long serialVersionUID = 1L;

        public JWT(String authorization, long expiration) {
            super(authorization, expiration);
        }

        public static PreparationToken.JWT build(final String headerValue) throws ParseException {
            // replace strips every occurrence of "Bearer ", not only a leading one. A value
            // without the prefix is used unchanged.
            String value = headerValue.replace("Bearer ", "");
            // A value that is not a JWS throws ParseException. A missing exp yields null, and
            // unboxing it into the long parameter throws NullPointerException.
            Long expiration = (Long) JWSObject.parse(value).getPayload().toJSONObject().get("exp");
            return new PreparationToken.JWT(value, expiration);
        }

    }

    public static class PAT extends PreparationToken {

        private static final long serialVersionUID = 1L;

        public PAT(String authorization) {
            super(authorization, -1);
        }
    }

}
