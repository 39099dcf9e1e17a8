/*
 * Builds Gemini request paths and full URLs from a base URL, an API version, an optional model and
 * an optional endpoint suffix. A missing base or version raises a ComponentException.
 */
package org.talend.components.gemini.common;

import org.talend.sdk.component.api.exception.ComponentException;

public class Utils {

    private static final String SLASH = "/";

    public static String getRequestURL(final String base, final String apiVersion, final String model,
            final String tail_endpoint) {

        if (base == null) {
            throw new ComponentException("Please provide the base url.");
        }

        if (apiVersion == null) {
            throw new ComponentException("Please provide the api version.");
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(base);
        if (!base.endsWith(SLASH)) {
            strBuilder.append(SLASH);
        }
        strBuilder.append(getResource(apiVersion, model, tail_endpoint));

        return strBuilder.toString();
    }

    public static String getResource(final String apiVersion, final String model, final String tail_endpoint) {

        if (apiVersion == null) {
            throw new ComponentException("Please provide the api version.");
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(apiVersion).append(SLASH);

        // With model "m" and suffix ":countTokens" the result is "v1beta/models/m:countTokens".
        // With both null it is just "v1beta/".
        if (model != null) {
            strBuilder.append("models").append(SLASH)
                    .append(model);
        }

        // The suffix is appended with no separator, so a suffix without a model gives
        // "v1beta/:embedContent".
        if (tail_endpoint != null) {
            strBuilder.append(tail_endpoint);
        }

        return strBuilder.toString();
    }

}
