/*
 * Checks the installer against a hand-made source Maven repository. The installer takes the built
 * connector from that repository, resolves its dependencies from the poms there and copies what
 * the runtime needs into the studio repository. The test first runs with nothing built, then
 * writes a parent pom, the connector and its dependencies. It then reads the outcome from both the
 * report line and the files copied.
 */
package org.talend.studio.components.tck.standardizedate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.studio.Studio;

/** Every installer (070-088) runs the same base task; this one stands for all of them. */
class StandardizeDateInstallerTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // Studio reads all three locations from system properties; clearing them keeps later tests
        // from seeing this test's folders.
        List.of("studio.repository", "studio.source.repository", "studio.build.root").forEach(System::clearProperty);
    }

    private void artifact(final String gav, final String pom) throws Exception {
        final String[] c = gav.split(":");
        // Each coordinate part becomes one folder, e.g. g:lib:1.1 gives m2/g/lib/1.1/lib-1.1.pom
        // and lib-1.1.jar. A dotted group would stay one folder, so the test uses single-word
        // groups only.
        final Path folder = Files.createDirectories(dir.resolve("m2").resolve(c[0]).resolve(c[1]).resolve(c[2]));
        Files.writeString(folder.resolve(c[1] + "-" + c[2] + ".pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>" + c[0]
                + "</groupId><artifactId>" + c[1] + "</artifactId><version>" + c[2] + "</version>" + pom + "</project>");
        // The jar holds only its coordinates as text, since the test checks where jars land, not
        // what they contain.
        Files.writeString(folder.resolve(c[1] + "-" + c[2] + ".jar"), gav);
    }

    private static String dependency(final String gav, final String more) {
        final String[] c = gav.split(":");
        // A two-part coordinate leaves the version out, so the version must come from a managed
        // version in a parent.
        return "<dependency><groupId>" + c[0] + "</groupId><artifactId>" + c[1] + "</artifactId>"
                + (c.length > 2 ? "<version>" + c[2] + "</version>" : "") + more + "</dependency>";
    }

    @Test
    void installsTheBuiltConnectorWithWhatItNeeds() throws Exception {
        System.setProperty("studio.repository", dir.resolve("studio").toString());
        System.setProperty("studio.source.repository", dir.resolve("m2").toString());
        System.setProperty("studio.build.root", dir.resolve("work").toString());

        // nothing built yet
        Map<String, List<String>> reports = new Studio().install();
        // Before any artifact exists the run still reports, with this installer as its only entry,
        // that no built jar was found.
        assertEquals(List.of(StandardizeDateInstaller.class.getName()), List.copyOf(reports.keySet()));
        assertTrue(reports.values().iterator().next().get(0).startsWith("nothing to install: no built jar of 065_standardizedate"));

        // The parent manages g:lib through the property lib.version (1.1) and pins g:shared to
        // 3.0. Its test-scoped g:junit must not be installed.
        artifact("dataconnectors:parent:1.0.0-SNAPSHOT", "<packaging>pom</packaging><properties><lib.version>1.1</lib.version></properties>"
                + "<dependencyManagement><dependencies>" + dependency("g:lib:${lib.version}", "")
                + dependency("g:shared:3.0", "") + "</dependencies></dependencyManagement>"
                + "<dependencies>" + dependency("g:junit:5", "<scope>test</scope>") + "</dependencies>");
        // The connector takes its g:lib version from the parent and pulls in an optional
        // dependency. It also names g:absent:2.0, which the source repository lacks.
        artifact("dataconnectors:065_standardizedate:1.0.0-SNAPSHOT", "<parent><groupId>dataconnectors</groupId>"
                + "<artifactId>parent</artifactId><version>1.0.0-SNAPSHOT</version></parent><dependencies>"
                + dependency("g:lib", "") + dependency("g:opt:1", "<optional>true</optional>")
                + dependency("g:absent:2.0", "") + "</dependencies>");
        // g:lib asks for g:shared 2.0, which the parent's management replaces with 3.0. It also
        // excludes g:excluded from the tree of its runtime dependency.
        artifact("g:lib:1.1", "<dependencies>" + dependency("g:shared:2.0", "") + dependency("g:runtime:1", "<scope>runtime</scope>"
                + "<exclusions><exclusion><groupId>g</groupId><artifactId>excluded</artifactId></exclusion></exclusions>")
                + "</dependencies>");
        artifact("g:runtime:1", "<dependencies>" + dependency("g:excluded:1", "") + "</dependencies>");
        artifact("g:shared:3.0", "");
        artifact("g:junit:5", "");
        artifact("g:opt:1", "");
        artifact("g:excluded:1", "");

        reports = new Studio().install();
        final String report = reports.values().iterator().next().get(0);
        assertTrue(report.startsWith("installed dataconnectors:065_standardizedate:1.0.0-SNAPSHOT"), report);
        // The four dependency jars are lib, shared 3.0, runtime and opt: optional and runtime
        // scopes are kept, while the test scope and the exclusion are not. The absent artifact is
        // listed once for its jar and once for its pom.
        assertTrue(report.contains("with 4 dependency jar(s)") && report.endsWith("not found: g:absent:2.0, g:absent:2.0:pom)"), report);
        final Path studio = dir.resolve("studio");
        for (final String file : List.of("dataconnectors/065_standardizedate/1.0.0-SNAPSHOT/065_standardizedate-1.0.0-SNAPSHOT.jar",
                "dataconnectors/parent/1.0.0-SNAPSHOT/parent-1.0.0-SNAPSHOT.pom", "g/lib/1.1/lib-1.1.jar",
                "g/shared/3.0/shared-3.0.jar", "g/runtime/1/runtime-1.jar", "g/opt/1/opt-1.jar")) {
            assertTrue(Files.isRegularFile(studio.resolve(file)), file);
        }
        // Left out are the test-scoped junit, the excluded artifact and shared 2.0. shared 2.0 is
        // not reported as not found either, since management replaced its version before
        // resolution.
        for (final String left : List.of("g/junit", "g/excluded", "g/shared/2.0")) {
            assertFalse(Files.exists(studio.resolve(left)), left);
        }
    }
}
