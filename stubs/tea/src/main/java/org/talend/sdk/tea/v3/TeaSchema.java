// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Value;

/** The fields of an entity, in order: name -> type. */
@Value
public class TeaSchema {

    Map<String, TeaType> entries;

    public TeaSchema(final Map<String, TeaType> entries) {
        this.entries = new LinkedHashMap<>(entries);
    }
}
