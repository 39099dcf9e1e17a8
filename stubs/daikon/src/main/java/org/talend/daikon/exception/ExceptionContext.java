// Stand-in for the maker's ExceptionContext: named values that travel with an exception.
package org.talend.daikon.exception;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public static ExceptionContext build() {
        return new ExceptionContext();
    }

    public ExceptionContext put(final String key, final Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(final String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
