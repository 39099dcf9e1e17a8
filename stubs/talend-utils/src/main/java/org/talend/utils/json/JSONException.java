// Stand-in for the maker's utility library: a JSON value that cannot be built.
package org.talend.utils.json;

public class JSONException extends RuntimeException {

    public JSONException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
