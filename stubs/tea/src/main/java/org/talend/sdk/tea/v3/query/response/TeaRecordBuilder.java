// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds one TeaRecord field by field. */
public class TeaRecordBuilder {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public TeaRecordBuilder set(final String field, final Object value) {
        values.put(field, value);
        return this;
    }

    public TeaRecord build() {
        return new TeaRecord(Collections.unmodifiableMap(new LinkedHashMap<>(values)));
    }
}
