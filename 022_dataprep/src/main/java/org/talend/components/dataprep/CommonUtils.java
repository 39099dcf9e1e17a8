/*
 * Static helpers for the connector's HTTP calls. One percent-encodes a string for a URL using
 * UTF-8, and the other tells whether a response status lies outside the 2xx range.
 */
package org.talend.components.dataprep;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.http.Response;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CommonUtils {

    public static String encode(final String originalPath) {
        try {
            return URLEncoder.encode(originalPath, UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new ComponentException(e);
        }
    }

    // check if HTTP call is NOT OK
    public static <T> boolean isNOK(final Response<T> response) {
        // Integer division keeps the hundreds digit, so 204 gives 2 (OK), while 302 gives 3 and
        // 404 gives 4 (not OK).
        return response.status() / 100 != 2;
    }

}
