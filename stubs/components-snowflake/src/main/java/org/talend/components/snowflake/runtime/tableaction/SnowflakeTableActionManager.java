// Stand-in for the maker's Snowflake table-action manager: runs the DDL a table action asks for (create, drop and
// create, clear, truncate) with column types from the Avro schema (or given per column, or a mapping), and makes
// the temporary table that vector columns load through.
package org.talend.components.snowflake.runtime.tableaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.common.config.jdbc.Dbms;
import org.talend.components.common.tableaction.TableAction;
import org.talend.components.common.tableaction.TableActionConfig;
import org.talend.components.snowflake.runtime.SnowflakeVector;

public final class SnowflakeTableActionManager {

    private SnowflakeTableActionManager() {
    }

    public static void exec(final Connection connection, final TableAction.TableActionEnum action, final String[] names,
            final Schema schema, final TableActionConfig config, final Map<String, String> dbTypes, final Dbms dbms,
            final SnowflakeVector vector) throws SQLException {
        String table = fullName(names, config);
        List<String> statements = new ArrayList<>();
        switch (action == null ? TableAction.TableActionEnum.NONE : action) {
        case CREATE:
            statements.add("create table " + table + columns(schema, config, dbTypes, dbms, vector));
            break;
        case CREATE_IF_NOT_EXISTS:
            statements.add("create table if not exists " + table + columns(schema, config, dbTypes, dbms, vector));
            break;
        case DROP_CREATE:
            statements.add("drop table " + table);
            statements.add("create table " + table + columns(schema, config, dbTypes, dbms, vector));
            break;
        case DROP_IF_EXISTS_AND_CREATE:
            statements.add("drop table if exists " + table);
            statements.add("create table " + table + columns(schema, config, dbTypes, dbms, vector));
            break;
        case CLEAR:
            statements.add("delete from " + table);
            break;
        case TRUNCATE:
            statements.add("truncate table " + table);
            break;
        default:
            break;
        }
        run(connection, statements);
    }

    /** Creates the temporary table of the vector load, named by the vector, with the table's columns. */
    public static void execTempTable(final Connection connection, final String[] names, final Schema schema,
            final TableActionConfig config, final Map<String, String> dbTypes, final Dbms dbms, final SnowflakeVector vector)
            throws SQLException {
        String schemaName = vector.getVectorTableTempSchema() == null || vector.getVectorTableTempSchema().isEmpty()
                ? names[1]
                : vector.getVectorTableTempSchema();
        String table = fullName(new String[] { names[0], schemaName, vector.getVectorTableTempName() }, config);
        run(connection, List.of("create temporary table " + table + columns(schema, config, dbTypes, dbms, vector)));
    }

    private static void run(final Connection connection, final List<String> statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String fullName(final String[] names, final TableActionConfig config) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || names[i].isEmpty()) {
                continue;
            }
            String name = i == names.length - 1 && config.SQL_UPPERCASE_IDENTIFIER ? names[i].toUpperCase() : names[i];
            sb.append(sb.length() > 0 ? "." : "").append(config.SQL_ESCAPE).append(name).append(config.SQL_ESCAPE);
        }
        return sb.toString();
    }

    private static String columns(final Schema schema, final TableActionConfig config, final Map<String, String> dbTypes,
            final Dbms dbms, final SnowflakeVector vector) {
        StringBuilder sb = new StringBuilder("(");
        for (Schema.Field field : schema.getFields()) {
            String name = config.SQL_UPPERCASE_IDENTIFIER ? field.name().toUpperCase() : field.name();
            Pair<String, Integer> vectorType = vector == null ? null : vector.getVectorProperties().get(field.name());
            String type;
            if (dbTypes.containsKey(field.name())) {
                type = dbTypes.get(field.name());
            } else if (vectorType != null) {
                type = "VECTOR(" + vectorType.getLeft() + ", " + vectorType.getRight() + ")";
            } else {
                type = sqlType(field.schema(), dbms);
            }
            sb.append(sb.length() > 1 ? ", " : "").append(config.SQL_ESCAPE).append(name).append(config.SQL_ESCAPE)
                    .append(' ').append(type);
        }
        return sb.append(')').toString();
    }

    private static String sqlType(final Schema fieldSchema, final Dbms dbms) {
        Schema schema = fieldSchema;
        if (schema.getType() == Schema.Type.UNION) {
            schema = schema.getTypes().stream().filter(s -> s.getType() != Schema.Type.NULL).findFirst().orElse(schema);
        }
        LogicalType logical = schema.getLogicalType();
        String avroType = logical != null ? logical.getName() : schema.getType().getName();
        if (dbms != null && dbms.getDbType(avroType) != null) {
            return dbms.getDbType(avroType);
        }
        if (logical instanceof LogicalTypes.Date) {
            return "DATE";
        }
        if (logical instanceof LogicalTypes.TimestampMillis) {
            return "TIMESTAMP";
        }
        if (logical instanceof LogicalTypes.TimeMillis) {
            return "TIME";
        }
        switch (schema.getType()) {
        case INT:
        case LONG:
            return "NUMBER(38,0)";
        case FLOAT:
        case DOUBLE:
            return "FLOAT";
        case BOOLEAN:
            return "BOOLEAN";
        case BYTES:
            return "BINARY";
        default:
            return "VARCHAR";
        }
    }
}
