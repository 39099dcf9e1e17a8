/*
 * Runs the Row, Input and Output components end to end through the component host, against one
 * in-process database shared by all tests. The graph is emptied before each test. Results are read
 * back through a plain driver session by the cypher helper, which returns one number. The tests
 * cover the Row component's single transaction and rollback, the Input component's mapping of
 * graph values to records, and the Output component's per-record and list modes with
 * column-to-parameter mapping.
 */
package org.talend.components.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.runtime.host.Host;

/** The Row, Input and Output jobs through the host against an in-JVM Neo4j 4.4 (Bolt on a free port). */
class Neo4jJobsTest {

    private static Neo4j neo4j;

    private static Driver driver;

    private final Host host = new Host();

    @BeforeAll
    static void start() {
        // withDisabledServer turns off the harness's HTTP server; the tests need only Bolt.
        neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().build();
        // No auth token is given, because the harness database runs without authentication.
        driver = GraphDatabase.driver(neo4j.boltURI());
    }

    @AfterAll
    static void stop() {
        driver.close();
        neo4j.close();
    }

    @BeforeEach
    void clean() {
        // DETACH DELETE removes relationships along with the nodes, so each test starts from an
        // empty graph.
        cypher("MATCH (n) DETACH DELETE n");
    }

    private static long cypher(final String query) {
        try (Session session = driver.session()) {
            // Returns the first column of the first row as a long, or 0 when the query returns no
            // row; used for counts and sums.
            return session.run(query).list().stream().findFirst().map(r -> r.get(0).asLong()).orElse(0L);
        }
    }

    private static Map<String, String> props(final String prefix) {
        final Map<String, String> props = new HashMap<>();
        // Only the URI is set, so the component connects with no user name.
        props.put(prefix + ".uri", neo4j.boltURI().toString());
        return props;
    }

    @Test
    void rowRunsAllStatementsInOneTransactionAndRollsBackOnError() {
        final Map<String, String> props = props("configuration.connection");
        props.put("configuration.queries[0].query", "CREATE (:Person {name: 'Ann'})-[:KNOWS {since: 2019}]->(:Person {name: 'Bob'})");
        // An empty statement sits between the two valid ones, and the job is still expected to
        // finish with no output.
        props.put("configuration.queries[1].query", "");
        props.put("configuration.queries[2].query", "MATCH (a:Person {name: 'Ann'}) CREATE (a)-[:LIKES]->(:Film {title: 'Up'})");
        assertTrue(host.run("Neo4j/Row", props, List.of()).isEmpty());
        // Three nodes (Ann, Bob, the Film) and two relationships (KNOWS, LIKES) show that both
        // non-empty statements ran.
        assertEquals(3, cypher("MATCH (n) RETURN count(n)"));
        assertEquals(2, cypher("MATCH ()-[r]->() RETURN count(r)"));

        props.put("configuration.queries[0].query", "CREATE (:Person {name: 'Cid'})");
        // CREAT is not a Cypher keyword, so this statement fails. The count below then checks that
        // Cid, created by the first statement, was rolled back with it.
        props.put("configuration.queries[1].query", "CREAT (:Person {name: 'Dan'})");
        final ComponentException error = assertThrows(ComponentException.class, () -> host.run("Neo4j/Row", props, List.of()));
        // The message starts with the couldNotRunQuery text, followed by the server's own error.
        assertTrue(error.getMessage().startsWith("Could not run the query: Invalid input"), error.getMessage());
        assertEquals(0, cypher("MATCH (n {name: 'Cid'}) RETURN count(n)"));
    }

    @Test
    void inputTurnsNodesRelationshipsAndListsIntoRecords() {
        cypher("CREATE (:Person {name: 'Ann', age: 31, tags: ['a', 'b']})-[:KNOWS {since: 2019}]->(:Person {name: 'Bob'})");
        final Map<String, String> props = props("configuration.dataset.connection");
        props.put("configuration.dataset.query",
                "MATCH (p:Person)-[k:KNOWS]->(q) RETURN p, k, q.name AS friend, q.age AS missing, [1.5, 2.5] AS scores");
        final List<Object> records = host.run("Neo4j/Input", props, List.of()).get(Host.DEFAULT_BRANCH);
        assertEquals(1, records.size());
        final Record record = (Record) records.get(0);
        assertEquals("Ann", record.getRecord("p").getString("name"));
        assertEquals(31L, record.getRecord("p").getLong("age"));
        // A list property of a node arrives as a string array inside the nested record.
        assertEquals(List.of("a", "b"), List.copyOf(record.getRecord("p").getArray(String.class, "tags")));
        assertEquals(2019L, record.getRecord("k").getLong("since"));
        assertEquals("Bob", record.getString("friend"));
        assertFalse(record.getOptionalString("missing").isPresent());
        assertEquals(List.of(1.5, 2.5), List.copyOf(record.getArray(Double.class, "scores")));
    }

    @Test
    void outputRunsQueryPerRecordWithMappedColumns() {
        final Map<String, String> props = props("configuration.dataset.connection");
        props.put("configuration.dataset.query", "CREATE (:Person {name: $name, age: $age, nick: $nick})");
        // The mapping sends the column years as the parameter age. The column other matches no
        // parameter and is not sent.
        props.put("configuration.parametersMapping[0].columnName", "years");
        props.put("configuration.parametersMapping[0].parameterName", "age");
        host.run("Neo4j/Output", props, records("[{\"name\":\"Ann\",\"years\":31,\"other\":\"x\"},{\"name\":\"Bob\",\"years\":40}]"));
        // 31 + 40 = 71 shows that both records were written with the mapped age.
        assertEquals(71, cypher("MATCH (p:Person) RETURN sum(p.age)"));
        // No record has a nick column, so no node ends up with that property.
        assertEquals(0, cypher("MATCH (p:Person) WHERE p.nick IS NOT NULL RETURN count(p)"));
    }

    @Test
    void outputSendsGroupAsOneListWithUnmappedColumnsKept() {
        final Map<String, String> props = props("configuration.dataset.connection");
        // In list mode the whole group is bound as $rows. Each element is keyed by parameter name,
        // so the column city appears as town.
        props.put("configuration.dataset.query", "UNWIND $rows AS r CREATE (:Person {name: r.name, city: r.town, tags: r.tags})");
        props.put("configuration.sendDataAsList", "true");
        props.put("configuration.dataListName", "rows");
        props.put("configuration.parametersMapping[0].columnName", "city");
        props.put("configuration.parametersMapping[0].parameterName", "town");
        host.run("Neo4j/Output", props, records("[{\"name\":\"Ann\",\"city\":\"Oslo\",\"tags\":[\"x\",\"y\"]},{\"name\":\"Bob\",\"city\":\"Rome\"}]"));
        // Both towns landing in the city property shows that the mapping applies inside list
        // elements.
        assertEquals(2, cypher("MATCH (p:Person) WHERE p.city IN ['Oslo', 'Rome'] RETURN count(p)"));
        // Ann's two-element string array is stored as a list property of size 2.
        assertEquals(2, cypher("MATCH (p:Person {name: 'Ann'}) RETURN size(p.tags)"));
    }

    @Test
    void outputRejectsRecordColumns() {
        final Map<String, String> props = props("configuration.dataset.connection");
        props.put("configuration.dataset.query", "CREATE (:Person {name: $name})");
        final IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> host.run("Neo4j/Output", props, records("[{\"name\":{\"first\":\"Ann\"}}]")));
        // A column holding a nested record is refused with this message, and nothing is written.
        assertEquals("Record columns are not supported, except as array elements", error.getMessage());
        assertEquals(0, cypher("MATCH (n) RETURN count(n)"));
    }

    private List<Record> records(final String json) {
        return host.records(new StringReader(json));
    }
}
