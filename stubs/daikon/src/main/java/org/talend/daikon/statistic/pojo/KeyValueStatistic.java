// Stand-in for the maker's statistics POJO holding a map (e.g. pattern -> frequency).
package org.talend.daikon.statistic.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueStatistic<V extends Serializable> extends Statistic<V> {

    private static final long serialVersionUID = 1L;

    private Map<String, V> value = new LinkedHashMap<>();

    public Map<String, V> getValue() {
        return value;
    }

    public void setValue(final Map<String, V> value) {
        this.value = value;
    }
}
