package org.talend.components.neo4j;

import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Starts the in-JVM Neo4j 4.4 the tests use, to run the jobs by hand: prints its Bolt URI (no authentication) and
 * runs until Enter is pressed or the process ends.
 */
public final class Neo4jServerMain {

    public static void main(final String[] args) throws Exception {
        try (Neo4j neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().build()) {
            System.out.println(neo4j.boltURI());
            // Blocks until input arrives on stdin; leaving the try block then shuts the database
            // down.
            System.in.read();
        }
    }
}
