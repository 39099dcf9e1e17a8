// Stand-in for the Hyper API's Catalog: the schemas and tables of the connection's database.
package com.vallalor.hyperapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Catalog {

    private final Connection connection;

    Catalog(final Connection connection) {
        this.connection = connection;
    }

    public TableDefinition getTableDefinition(final TableName tableName) {
        return connection.database().table(tableName).definition;
    }

    public List<SchemaName> getSchemaNames() {
        return connection.database().schemas.keySet().stream().map(SchemaName::new).collect(Collectors.toList());
    }

    public List<TableName> getTableNames(final SchemaName schemaName) {
        final Map<String, Database.Table> tables = connection.database().schemas.get(schemaName.getName().getUnescaped());
        if (tables == null) {
            throw new HyperException("schema " + schemaName + " does not exist");
        }
        return tables.keySet().stream().map(t -> new TableName(schemaName, t)).collect(Collectors.toList());
    }

    public void createSchemaIfNotExists(final SchemaName schemaName) {
        if (connection.database().schemas.putIfAbsent(schemaName.getName().getUnescaped(), new LinkedHashMap<>()) == null) {
            connection.save();
        }
    }

    public void createTable(final TableDefinition definition) {
        if (!create(definition)) {
            throw new HyperException("table " + definition.getTableName() + " already exists");
        }
    }

    public void createTableIfNotExists(final TableDefinition definition) {
        create(definition);
    }

    private boolean create(final TableDefinition definition) {
        final TableName name = definition.getTableName();
        final Map<String, Database.Table> tables = connection.database().schemas.get(name.schema());
        if (tables == null) {
            throw new HyperException("schema " + new Name(name.schema()) + " does not exist");
        }
        if (tables.containsKey(name.getName().getUnescaped())) {
            return false;
        }
        if (definition.getColumns().stream().map(c -> c.getName().getUnescaped()).distinct().count() != definition.getColumns().size()) {
            throw new HyperException("table " + name + " has the same column twice");
        }
        tables.put(name.getName().getUnescaped(), new Database.Table(definition));
        connection.save();
        return true;
    }
}
