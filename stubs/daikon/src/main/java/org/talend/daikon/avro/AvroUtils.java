// Stand-in for the maker's AvroUtils (the member called here): a schema "includes all fields" (a dynamic
// schema) when it carries the property include-all-fields = "true".
package org.talend.daikon.avro;

import org.apache.avro.Schema;

public final class AvroUtils {

    public static final String INCLUDE_ALL_FIELDS = "include-all-fields";

    private AvroUtils() {
    }

    public static boolean isIncludeAllFields(final Schema schema) {
        return schema != null && Schema.Type.RECORD.equals(schema.getType())
                && "true".equals(schema.getProp(INCLUDE_ALL_FIELDS));
    }
}
