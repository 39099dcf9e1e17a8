/*
 * Exercises the entity API managers on an in-JVM H2 table. JdbcTableNameEntityManager serves a
 * table dataset and JdbcQueryEntityManager a SQL query dataset. A definition must first be
 * registered with its dataset and connection; read-one, count and list requests are then run
 * against it. Those requests report not-found, non-unique and server failures as errors inside the
 * TeaResponse rather than as exceptions. Unregistering is the one case shown where a request
 * throws. The manager fields are filled only by Host.injectServices(this), which register and
 * listFromQuery call before using them. The rows inserted in rows are shared, unchanged, by every
 * test.
 */
package org.talend.components.jdbc.ee.tea;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.components.jdbc.dataset.SqlQueryDataset;
import org.talend.components.jdbc.dataset.TableNameDataset;
import org.talend.components.jdbc.datastore.JdbcConnection;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.runtime.host.Host;
import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.TeaSchema;
import org.talend.sdk.tea.v3.TeaType;
import org.talend.sdk.tea.v3.key.SingleEntityKey;
import org.talend.sdk.tea.v3.query.request.CountEntitiesRequest;
import org.talend.sdk.tea.v3.query.request.OrderBy;
import org.talend.sdk.tea.v3.query.request.OrderByItem;
import org.talend.sdk.tea.v3.query.request.OrderDirection;
import org.talend.sdk.tea.v3.query.request.ReadEntityRequest;
import org.talend.sdk.tea.v3.query.request.ReadEntitySetRequest;
import org.talend.sdk.tea.v3.query.request.filter.ComparatorNode;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandLogicalNode;
import org.talend.sdk.tea.v3.query.request.filter.OneOperandTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.PathNode;
import org.talend.sdk.tea.v3.query.request.filter.TeaComparatorType;
import org.talend.sdk.tea.v3.query.request.filter.TeaFilter;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsLogicalNode;
import org.talend.sdk.tea.v3.query.request.filter.TwoOperandsTeaLogicalType;
import org.talend.sdk.tea.v3.query.request.filter.ValueNode;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaRecordBuilder;
import org.talend.sdk.tea.v3.query.response.TeaResponse;
import org.talend.sdk.tea.v3.query.response.error.EntityNotUniqueError;
import org.talend.sdk.tea.v3.query.response.error.NotFoundError;
import org.talend.sdk.tea.v3.query.response.error.UnknownServerError;
import org.talend.sdk.tea.v3.query.response.error.server.EntityNotRegisteredServerError;

/** The entity API back end (read one, count, list) on an in-JVM H2 database, with the services the host gives. */
class EntityApiTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the rows inserted in rows remain visible to every test.
     */
    private static final String URL = "jdbc:h2:mem:entities;DB_CLOSE_DELAY=-1";

    /**
     * The same UUID serves as the definitions' datastore id and as the uid value of row 1, which
     * readOneByKey expects back.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");

    /**
     * These fields stay null until Host.injectServices(this) runs, so every test reaches them only
     * after register or an explicit injection.
     */
    @Service
    private JdbcTableNameEntityManager tables;

    @Service
    private JdbcQueryEntityManager queries;

    @BeforeAll
    static void rows() throws SQLException {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // The lowercase identifiers are quoted because H2 upper-cases unquoted names. "twin"
            // is a column of the table that no definition lists as a field.
            s.execute("create table \"people\" (\"id\" bigint primary key, \"name\" varchar(20), \"score\" double precision,"
                    + " \"active\" boolean, \"uid\" uuid, \"twin\" int)");
            // Rows 1 and 2 share twin 7, which gives readOneByKey a key column that matches more
            // than one row.
            s.execute("insert into \"people\" values (1, 'ann', 1.5, true, '" + ID + "', 7), (2, 'bob', 2.5, false, null, 7),"
                    + " (3, 'bobby', null, true, null, 8), (4, 'cy', 4.5, true, null, 9)");
        }
    }

    private static JdbcConnection connection() {
        final JdbcConnection connection = new JdbcConnection();
        connection.setDbType("H2");
        connection.setJdbcUrl(URL);
        return connection;
    }

    /**
     * The LinkedHashMap keeps the field order. The key argument names the primary-key field, and
     * it may be a column outside the schema, as "twin" is.
     */
    private static EntityDefinition entity(final String name, final String key) {
        final Map<String, TeaType> fields = new LinkedHashMap<>();
        fields.put("id", TeaType.LONG);
        fields.put("name", TeaType.STRING);
        fields.put("score", TeaType.DOUBLE);
        fields.put("active", TeaType.BOOLEAN);
        fields.put("uid", TeaType.UUID);
        return EntityDefinition.builder().name(name).datastoreId(ID).schema(new TeaSchema(fields))
                .primaryKey(new SingleEntityKey(key)).build();
    }

    /**
     * Injects the services and registers a table-name definition whose dataset and connection both
     * point at the H2 URL. It returns the definition that later requests must pass.
     */
    private EntityDefinition register(final String name, final String key, final String table) {
        Host.injectServices(this);
        final TableNameDataset dataset = new TableNameDataset();
        dataset.setConnection(connection());
        dataset.setTableName(table);
        final EntityDefinition entity = entity(name, key);
        tables.registerEntityDefinition(entity, TeaRecordBuilder::new, dataset, connection());
        return entity;
    }

    private static TeaFilter compare(final TeaComparatorType type, final String field, final Object value) {
        return new ComparatorNode(type, new PathNode(field), new ValueNode(value));
    }

    /**
     * The body stream is closed by try-with-resources once the names are collected.
     */
    private static List<Object> names(final TeaResponse<Stream<TeaRecord>> response) {
        try (Stream<TeaRecord> records = response.getBody()) {
            return records.map(r -> r.get("name")).collect(toList());
        }
    }

    @Test
    void readOneByKey() {
        final EntityDefinition people = register("people", "id", "people");
        final TeaRecord ann = tables.runReadEntityRequest(people, ReadEntityRequest.builder().identifier(1L).build()).getBody();
        // Every schema field is returned and twin is not, since it is absent from the definition.
        assertEquals(Map.of("id", 1L, "name", "ann", "score", 1.5, "active", true, "uid", ID), ann.getValues());
        assertEquals(Map.of("name", "bob"), tables.runReadEntityRequest(people,
                ReadEntityRequest.builder().identifier(2L).selectedFields(List.of("name")).build()).getBody().getValues());
        // A missing key comes back as a NotFoundError in the response rather than as a thrown
        // exception.
        assertInstanceOf(NotFoundError.class, tables.runReadEntityRequest(people, ReadEntityRequest.builder().identifier(42L).build()).getError());
        // a "key" that several rows share
        final EntityDefinition byTwin = entity("byTwin", "twin");
        final TableNameDataset dataset = new TableNameDataset();
        dataset.setConnection(connection());
        dataset.setTableName("people");
        tables.registerEntityDefinition(byTwin, TeaRecordBuilder::new, dataset, connection());
        // Identifier 7 matches ids 1 and 2 through twin, so the lookup reports
        // EntityNotUniqueError instead of picking one row.
        assertInstanceOf(EntityNotUniqueError.class, tables.runReadEntityRequest(byTwin, ReadEntityRequest.builder().identifier(7).build()).getError());
    }

    @Test
    void countWithFilter() {
        final EntityDefinition people = register("people", "id", "people");
        // With no filter, all four inserted rows are counted.
        assertEquals(4L, tables.runCountEntitiesRequest(people, CountEntitiesRequest.builder().build()).getBody());
        // active and not (name contains "bob") -> ann, cy
        final TeaFilter filter = new TwoOperandsLogicalNode(TwoOperandsTeaLogicalType.AND, compare(TeaComparatorType.EQUALS, "active", true),
                new OneOperandLogicalNode(OneOperandTeaLogicalType.NOT, compare(TeaComparatorType.CONTAINS, "name", "bob")));
        assertEquals(2L, tables.runCountEntitiesRequest(people, CountEntitiesRequest.builder().filter(filter).build()).getBody());
    }

    @Test
    void listWithFilterOrderSkipLimit() {
        final EntityDefinition people = register("people", "id", "people");
        // id >= 2 keeps bob, bobby and cy. score < 1.0 adds nobody, since ann's 1.5 is higher. The
        // OR therefore yields three rows before ordering and paging.
        final TeaFilter filter = new TwoOperandsLogicalNode(TwoOperandsTeaLogicalType.OR, compare(TeaComparatorType.IS_GREATER_OR_EQUAL, "id", 2),
                compare(TeaComparatorType.IS_LOWER, "score", 1.0));
        final OrderBy byScore = new OrderBy(List.of(new OrderByItem("score", OrderDirection.DESCENDING)));
        // score desc, nulls last: cy 4.5, bob 2.5, bobby null; skip 1, limit 2
        assertEquals(List.of("bob", "bobby"), names(tables.runReadEntitySetRequest(people, ReadEntitySetRequest.builder().filter(filter)
                .orderBy(byScore).skip(1L).limit(2L).selectedFields(List.of("name", "score")).build())));
        final OrderBy byScoreUp = new OrderBy(List.of(new OrderByItem("score", OrderDirection.ASCENDING)));
        // Ascending order is expected to put bobby's null score first, followed by 1.5, 2.5 and
        // 4.5.
        assertEquals(List.of("bobby", "ann", "bob", "cy"), names(tables.runReadEntitySetRequest(people,
                ReadEntitySetRequest.builder().orderBy(byScoreUp).build())));
    }

    @Test
    void listFromQuery() {
        Host.injectServices(this);
        final SqlQueryDataset dataset = new SqlQueryDataset();
        dataset.setConnection(connection());
        // The query ends with a semicolon and a newline, and registration still accepts it. It
        // selects ids 1, 3 and 4.
        dataset.setSqlQuery("select * from \"people\" where \"active\" = true;\n");
        final EntityDefinition active = entity("active", "id");
        queries.registerEntityDefinition(active, TeaRecordBuilder::new, dataset, connection());
        // Excluding ann leaves ids 3 and 4, which descending id order turns into cy, then bobby.
        assertEquals(List.of("cy", "bobby"), names(queries.runReadEntitySetRequest(active, ReadEntitySetRequest.builder()
                .filter(compare(TeaComparatorType.IS_NOT_EQUAL, "name", "ann"))
                .orderBy(new OrderBy(List.of(new OrderByItem("id", OrderDirection.DESCENDING)))).build())));
        assertEquals("bobby", queries.runReadEntityRequest(active, ReadEntityRequest.builder().identifier(3L).build()).getBody().get("name"));
    }

    @Test
    void errors() {
        // No table named "absent" exists, yet registration succeeds. The failure only surfaces as
        // an UnknownServerError when a request runs.
        final EntityDefinition absent = register("absent", "id", "absent");
        assertInstanceOf(UnknownServerError.class, tables.runCountEntitiesRequest(absent, CountEntitiesRequest.builder().build()).getError());
        // a definition that doesn't match the dataset's columns is refused
        final TableNameDataset dataset = new TableNameDataset();
        dataset.setConnection(connection());
        dataset.setTableName("people");
        // Only id and name are listed, while the definition has five fields, so the mismatch is
        // refused at registration with an IllegalStateException.
        dataset.setListColumns(List.of("id", "name"));
        assertThrows(IllegalStateException.class,
                () -> tables.registerEntityDefinition(entity("people", "id"), TeaRecordBuilder::new, dataset, connection()));
        // unregistered: its pool is closed and requests are refused
        tables.unregisterEntityDefinition(absent);
        // After unregistering, a request throws EntityNotRegisteredServerError instead of
        // returning an error response.
        assertThrows(EntityNotRegisteredServerError.class,
                () -> tables.runReadEntitySetRequest(absent, ReadEntitySetRequest.builder().build()));
    }
}
