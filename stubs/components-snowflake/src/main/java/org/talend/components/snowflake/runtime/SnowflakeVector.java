// Stand-in for the maker's Snowflake vector-column support: the columns of the table schema that carry the field
// properties vectorType (INT or FLOAT) and vectorDimension, and the name of the temporary table they load through.
package org.talend.components.snowflake.runtime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.snowflake.tsnowflakeoutput.TSnowflakeOutputProperties;

public class SnowflakeVector {

    private final Map<String, Pair<String, Integer>> vectorProperties = new LinkedHashMap<>();

    private final String tableName;

    private String vectorTableTempSchema;

    private String vectorTableTempName;

    public SnowflakeVector(final TSnowflakeOutputProperties properties) {
        Schema schema = properties == null ? null : properties.table.main.schema.getValue();
        tableName = properties == null ? null : properties.getTableName();
        if (schema != null && schema.getType() == Schema.Type.RECORD) {
            for (Schema.Field field : schema.getFields()) {
                String type = field.getProp("vectorType");
                String dimension = field.getProp("vectorDimension");
                if (type != null && dimension != null) {
                    vectorProperties.put(field.name(), Pair.of(type, Integer.valueOf(dimension)));
                }
            }
        }
    }

    public Map<String, Pair<String, Integer>> getVectorProperties() {
        return vectorProperties;
    }

    public void setVectorTableTempSchema(final String schema) {
        this.vectorTableTempSchema = schema;
    }

    public String getVectorTableTempSchema() {
        return vectorTableTempSchema;
    }

    public String getVectorTableTempName() {
        if (vectorTableTempName == null) {
            vectorTableTempName = tableName + "_VECTOR_" + new SimpleDateFormat("yyyyMMdd'_'HHmmss'_'SSS").format(new Date());
        }
        return vectorTableTempName;
    }
}
