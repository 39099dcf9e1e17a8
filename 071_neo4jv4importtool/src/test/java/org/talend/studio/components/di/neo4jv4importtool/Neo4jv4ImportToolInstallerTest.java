/*
 * Installs the connector into a temporary studio repository and checks that exactly the connector
 * jar and the jars named in the connector's own dependency list were copied.
 */
package org.talend.studio.components.di.neo4jv4importtool;

import static java.util.stream.Collectors.toCollection;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.studio.ArtifactClosure;
import standin.studio.Studio;

class Neo4jv4ImportToolInstallerTest {

    @TempDir
    Path studio;

    @AfterEach
    void clear() {
        // Cleared after each test so the repository path does not leak into later tests in the
        // same JVM.
        System.clearProperty("studio.repository");
    }

    @Test
    void installsTheConnectorWithWhatMavenResolves() throws Exception {
        System.setProperty("studio.repository", studio.toString());
        // install returns report lines keyed by installer class name; the first line for this
        // installer is the one checked.
        final String report = new Studio().install().get(Neo4jv4ImportToolInstaller.class.getName()).get(0);
        assertTrue(report.startsWith("installed dataconnectors:039_importTool:1.0.0-SNAPSHOT") && report.endsWith("copied)"), report);

        // Maven's list (dependency:list, runtime scope), as the build writes it into the connector jar
        final Path connector = ArtifactClosure.path(studio, "dataconnectors", "039_importTool", "1.0.0-SNAPSHOT", null, "jar");
        final Set<Path> expected = new TreeSet<>(Set.of(connector));
        try (FileSystem jar = FileSystems.newFileSystem(connector)) {
            for (final String line : Files.readAllLines(jar.getPath("TALEND-INF/dependencies.txt"))) {
                final String[] c = line.split(":");
                // Each line reads group:artifact:type[:classifier]:version:scope, so the version
                // is always second to last and a six-part line has a classifier at index 3. For
                // example, g:a:jar:cls:1:runtime gives classifier cls and version 1.
                expected.add(ArtifactClosure.path(studio, c[0], c[1], c[c.length - 2], c.length == 6 ? c[3] : null, "jar"));
            }
        }
        try (Stream<Path> files = Files.walk(studio)) {
            // Equal sets mean no listed jar is missing and no extra jar was copied.
            assertEquals(expected, files.filter(f -> f.toString().endsWith(".jar")).collect(toCollection(TreeSet::new)));
        }
    }
}
