/*
 * Represents a plain table as a SQL source. The factory takes the field names and primary key from
 * an entity definition. The table name is returned unchanged both as the SQL text and as the
 * alias.
 */
package org.talend.components.jdbc.ee.tea.sql.source;

import java.util.ArrayList;
import java.util.List;

import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.key.EntityKey;

public class TableName implements SqlSource {

    private final String tableName;

    private final EntityKey primaryKey;

    private final List<String> fields;

    TableName(final String tableName, final EntityKey primaryKey, final List<String> fields) {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.fields = fields;
    }

    public static TableName from(final String tableName, final EntityDefinition entityDefinition) {
        // The schema keys are copied into a new list in the map's iteration order.
        List<String> fields = new ArrayList<>(entityDefinition.getSchema().getEntries().keySet());
        return new TableName(tableName, entityDefinition.getPrimaryKey(), fields);
    }

    @Override
    public String getSqlString() {
        return tableName;
    }

    @Override
    public String getAlias() {
        // With no separate alias, the table name serves as one, unquoted and unchanged.
        return tableName;
    }

    @Override
    public EntityKey getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public List<String> getFields() {
        return fields;
    }
}
