// Stand-in for the maker's Dbms mapping: the database type to use for each Avro type name.
package org.talend.components.common.config.jdbc;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dbms {

    private final String id;

    private final Map<String, String> typeMapping = new LinkedHashMap<>();

    public Dbms(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getTypeMapping() {
        return typeMapping;
    }

    public String getDbType(final String avroType) {
        return typeMapping.get(avroType);
    }
}
