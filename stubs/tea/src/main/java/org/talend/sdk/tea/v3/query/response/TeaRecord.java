// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response;

import java.util.Map;

import lombok.Value;

/** One entity: field name -> value, in field order. */
@Value
public class TeaRecord {

    Map<String, Object> values;

    public Object get(final String field) {
        return values.get(field);
    }
}
