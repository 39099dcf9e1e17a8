/*
 * Tests the import tool component in two ways. The first is a full job run through the host that
 * builds a local database home from CSV files and then opens it with embedded Neo4j to check the
 * nodes, labels, array properties and relationships. The second is a direct check of the argument
 * list built from a configuration.
 */
package org.talend.components.neo4j.importTool.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Transaction;
import org.talend.components.neo4j.importTool.dataset.Neo4jLocalDataset;
import org.talend.components.neo4j.importTool.datastore.Neo4jLocalConnection;
import org.talend.sdk.component.runtime.host.Host;

class Neo4jImportToolTest {

    /**
     * JUnit creates and removes this directory for each test; the database home and the CSV files
     * live in it.
     */
    @TempDir
    Path dir;

    /** The Tool job through the host: CSV files -> store files of a local Neo4j home, opened with embedded Neo4j 4.4. */
    @Test
    void importsNodesAndRelationshipsIntoLocalHome() throws IOException {
        final Path home = dir.resolve("home");
        // Semicolon-separated with a typed header. p2 appears twice, so with skipDuplicateNodes
        // on, the Dup row must be dropped.
        final Path people = Files.writeString(dir.resolve("people.csv"), "id:ID;name;tags:string[]\np1;Ann;a|b\np2;Bob;c\np2;Dup;d\n");
        // This file gets no configured label, so its :LABEL column gives the node both Film and
        // Cartoon.
        final Path films = Files.writeString(dir.resolve("films.csv"), "id:ID;title;:LABEL\nf1;Up;Film|Cartoon\n");
        // The third relationship points to p9, which no node file defines; skipBadRelationships
        // lets the import continue without it.
        final Path rels = Files.writeString(dir.resolve("rels.csv"),
                ":START_ID;:END_ID;:TYPE;since:int\np1;p2;KNOWS;2019\np1;f1;LIKES;2020\np1;p9;KNOWS;2021\n");
        final Map<String, String> props = new HashMap<>();
        props.put("configuration.localDataset.localConnection.neo4jHome", home.toString());
        props.put("configuration.localDataset.databaseName", "neo4j");
        props.put("configuration.nodesTable[0].label", "Person");
        props.put("configuration.nodesTable[0].file", people.toString());
        props.put("configuration.nodesTable[1].file", films.toString());
        props.put("configuration.relationshipFiles[0]", rels.toString());
        props.put("configuration.skipDuplicateNodes", "true");
        props.put("configuration.skipBadRelationships", "true");
        props.put("configuration.customCsvFormat", "true");
        props.put("configuration.delimiter", ";");
        // Two characters are given while the files use a single '|'. The argument test below shows
        // that only the first character is passed on.
        props.put("configuration.arrayDelimiter", "||");
        props.put("configuration.quote", "\"");
        props.put("configuration.encoding", "UTF-8");

        new Host().run("Neo4jv4Import/Tool", props, List.of());

        final DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(home).build();
        try (Transaction tx = dbms.database("neo4j").beginTx()) {
            // Ann:2 from a|b and Bob:1 are expected; no Dup row means the second p2 was skipped.
            assertEquals(List.of("Ann:2", "Bob:1"), tx.execute("MATCH (p:Person) RETURN p.name + ':' + size(p.tags) AS v ORDER BY v")
                    .columnAs("v").stream().toList());
            assertEquals(1L, tx.execute("MATCH (:Film:Cartoon {title: 'Up'}) RETURN count(*) AS c").columnAs("c").next());
            // Only two relationships are expected, because the one to p9 was dropped.
            assertEquals(List.of("KNOWS:2019", "LIKES:2020"), tx.execute("MATCH ()-[r]->() RETURN type(r) + ':' + r.since AS v ORDER BY v")
                    .columnAs("v").stream().toList());
        } finally {
            // Shutdown runs in finally so the store files are released even when an assertion
            // fails.
            dbms.shutdown();
        }
    }

    /** Argument order, the optional label prefix, the flags and the one-character CSV rules. */
    @Test
    void buildsImportArguments() {
        final Neo4jImportToolConfiguration configuration = new Neo4jImportToolConfiguration();
        configuration.setLocalDataset(new Neo4jLocalDataset());
        configuration.getLocalDataset().setLocalConnection(new Neo4jLocalConnection());
        configuration.getLocalDataset().setDatabaseName("graph");
        final NodeFileConfiguration labelled = new NodeFileConfiguration();
        labelled.setLabel("Person");
        labelled.setFile("p.csv");
        final NodeFileConfiguration plain = new NodeFileConfiguration();
        plain.setFile("f.csv");
        configuration.setNodesTable(List.of(labelled, plain));
        configuration.setVerbose(true);
        configuration.setForce(true);
        configuration.setCustomCsvFormat(true);
        // An empty delimiter is expected to come out as a comma.
        configuration.setDelimiter("");
        configuration.setArrayDelimiter(";;");
        configuration.setQuote("'");
        configuration.setEncoding("ISO-8859-1");

        // Expected order: the database, the node files in table order (the Person= prefix only
        // where a label is set), the CSV options, then the flags. ';;' is cut to ';'.
        assertEquals(List.of("--database=graph", "--nodes=Person=p.csv", "--nodes=f.csv", "--delimiter=,", "--array-delimiter=;",
                "--quote='", "--input-encoding=ISO-8859-1", "--verbose", "--force"),
                new Neo4jImportTool(configuration).populateParametersFromConfigurationToList());
    }
}
