// Stand-in for the maker's TableObject: a table's database, schema and name; the full name is quoted.
package org.talend.components.snowflake.objects;

public class TableObject {

    private final String database;

    private final String schema;

    private final String name;

    public TableObject(final String database, final String schema, final String name) {
        this.database = database;
        this.schema = schema;
        this.name = name;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        if (database != null && !database.isEmpty()) {
            sb.append('"').append(database).append("\".");
        }
        if (schema != null && !schema.isEmpty()) {
            sb.append('"').append(schema).append("\".");
        }
        return sb.append('"').append(name).append('"').toString();
    }
}
