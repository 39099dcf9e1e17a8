/*
 * Checks how the Studio lookup of the dataprep connector turns a Maven URI into modules: the
 * connector jar first, then each entry of the TALEND-INF/dependencies.txt list inside that jar.
 * One test builds connector jars by hand to check which version is chosen and how list lines
 * become URIs. The other relies on a real install and compares the result with the files on disk.
 */
package org.talend.studio.components.tck.dataprep.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.core.model.general.ModuleNeeded;
import org.talend.core.runtime.maven.MavenUrlHelper;
import org.talend.designer.maven.utils.PomUtil;

import standin.studio.Studio;

class DataPrepLookupServiceTest {

    @TempDir
    Path repository;

    @AfterEach
    void clear() {
        System.clearProperty("studio.repository");
    }

    /** A connector jar as the build writes it (entry sizes in the headers) holding its dependency list. */
    private void connector(final String version, final String dependencies) throws Exception {
        // Lays the jar out as dataconnectors/022_dataprep/<version>/022_dataprep-<version>.jar
        // under the repository, which is where the lookup finds it.
        final Path folder = Files.createDirectories(repository.resolve("dataconnectors/022_dataprep").resolve(version));
        final byte[] bytes = dependencies.getBytes(StandardCharsets.UTF_8);
        try (OutputStream file = Files.newOutputStream(folder.resolve("022_dataprep-" + version + ".jar"));
                ZipOutputStream jar = new ZipOutputStream(file)) {
            final ZipEntry entry = new ZipEntry("TALEND-INF/dependencies.txt");
            final CRC32 crc = new CRC32();
            crc.update(bytes);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws ZipException. Setting them also puts the sizes in the entry
            // header.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(bytes.length);
            entry.setCrc(crc.getValue());
            jar.putNextEntry(entry);
            jar.write(bytes);
        }
    }

    @Test
    void looksUpTheHighestInstalledConnectorAndItsDependencies() throws Exception {
        System.setProperty("studio.repository", repository.toString());
        // Two versions are installed and the URI asks for 1.0.0, which is absent, yet the lookup
        // returns 1.10.0. So versions compare part by part as numbers (a plain string order would
        // pick 1.9.0), and the x:old dependency of 1.9.0 is not listed.
        connector("1.9.0", "x:old:jar:1:compile\n");
        connector("1.10.0", "org.apache.commons:commons-lang3:jar:3.17.0:compile\ncom.example:native:jar:linux:1.0:runtime\n");

        final List<String> uris = new Studio().lookup("mvn:dataconnectors/022_dataprep/1.0.0").stream()
                .map(ModuleNeeded::getMavenUri).toList();
        // A list line without a classifier maps to group/artifact/version/type, and a line with
        // one appends it: com.example:native:jar:linux:1.0:runtime gives
        // mvn:com.example/native/1.0/jar/linux. The scope is dropped.
        assertEquals(List.of("mvn:dataconnectors/022_dataprep/1.10.0", "mvn:org.apache.commons/commons-lang3/3.17.0/jar",
                "mvn:com.example/native/1.0/jar/linux"), uris);
    }

    @Test
    void looksUpTheDependenciesOfTheInstalledConnector() throws Exception {
        System.setProperty("studio.repository", repository.toString());
        new Studio().install();

        final List<ModuleNeeded> modules = new Studio().lookup("mvn:dataconnectors/022_dataprep/1.0.0-SNAPSHOT");
        assertEquals("mvn:dataconnectors/022_dataprep/1.0.0-SNAPSHOT", modules.get(0).getMavenUri());
        assertTrue(modules.size() > 1, modules.toString());
        // the connector's list names the jars installed with it
        try (Stream<Path> files = Files.walk(repository)) {
            // Compares full file paths both ways: every jar under the repository must be a
            // looked-up module and every module must be a jar there, with each URI mapped to its
            // path through PomUtil.
            assertEquals(new TreeSet<>(files.map(Path::toString).filter(f -> f.endsWith(".jar")).toList()), new TreeSet<>(modules.stream()
                    .map(m -> PomUtil.getArtifactFullPath(MavenUrlHelper.parseMvnUrl(m.getMavenUri()))).toList()));
        }
    }
}
