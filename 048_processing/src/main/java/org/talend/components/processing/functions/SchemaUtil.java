/*
 * Builds nullable string schema entries for new output fields. Each entry is tagged with its
 * logical DataType in the entry props, and a numeric suffix is added to its name when the name is
 * already taken.
 */
package org.talend.components.processing.functions;

import java.util.HashMap;
import java.util.Map;

import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

public class SchemaUtil {

    public static Schema.Entry createNewEntry(final RecordBuilder recordBuilder, final String newFieldName,
            final DataType type) {
        Map<String, String> mapProps = new HashMap<>();
        // The logical type lives only in this prop, since the schema type is always STRING.
        mapProps.put(RecordBuilder.PropsKey.DATA_TYPE.getKey(), type.name());

        String technicalName = newFieldName;
        Schema.Entry entry = recordBuilder //
                .entryBuilder() //
                .withName(technicalName) //
                .withRawName(newFieldName) //
                .withType(Schema.Type.STRING) //
                .withProps(mapProps) //
                .withNullable(true) //
                .build();

        // append a numeric suffix until the name does not collide with an existing entry
        int index = 1;
        // Retries until no existing entry has the name. If "total" and "total_1" exist, the loop
        // tries "total_1" and then "total_2", and returns "total_2". The raw name stays the
        // requested one.
        while (recordBuilder.getEntry(entry.getName()) != null) {
            technicalName = newFieldName + "_" + index;
            entry = recordBuilder //
                    .entryBuilder()//
                    .withName(technicalName) //
                    .withRawName(newFieldName) //
                    .withType(Schema.Type.STRING) //
                    .withProps(mapProps) //
                    .withNullable(true) //
                    .build();
            index++;
        }
        return entry;
    }

}
