// Stand-in for the studio's base installer task. An installer module registers its task in
// META-INF/services/<base type> and names the connector modules it brings in `installer.properties` beside the
// installer class (key `connectors`, folder names). install() copies each connector that this program has built
// (its jar from the local Maven repository or the module's target folder) with its pom, parent poms and the
// compile/runtime dependencies found there into the studio's component repository (Maven layout), and reports it.
package org.talend.core.model.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.studio.ArtifactClosure;
import standin.studio.Studio;

public abstract class BaseComponentInstallerTask {

    static final String GROUP = "dataconnectors";

    static final String VERSION = "1.0.0-SNAPSHOT";

    protected abstract Class<? extends BaseComponentInstallerTask> getInstallerClass();

    /**
     * Installs the connectors of this installer into the studio's component repository.
     *
     * @return the report, one line per connector installed, or one line saying there was nothing to install
     */
    public List<String> install() throws IOException {
        final List<String> connectors = connectors();
        final Path source = Studio.sourceRepository();
        final Path target = Studio.repository();
        final List<String> report = new ArrayList<>();
        for (final String folder : connectors) {
            Path jar = ArtifactClosure.path(source, GROUP, folder, VERSION, null, "jar");
            Path pom = ArtifactClosure.path(source, GROUP, folder, VERSION, null, "pom");
            for (final Path root : Studio.buildRoots()) {
                if (Files.isRegularFile(jar)) {
                    break;
                }
                jar = root.resolve(folder).resolve("target").resolve(folder + "-" + VERSION + ".jar");
                pom = root.resolve(folder).resolve("pom.xml");
            }
            if (!Files.isRegularFile(jar)) {
                continue;
            }
            final ArtifactClosure closure = new ArtifactClosure(source);
            closure.addConnector(GROUP, folder, VERSION, jar, pom);
            int copied = 0;
            int jars = 0;
            for (final Map.Entry<String, Path> file : closure.files().entrySet()) {
                final Path to = target.resolve(file.getKey());
                jars += file.getKey().endsWith(".jar") ? 1 : 0;
                if (!Files.exists(to) || Files.mismatch(file.getValue(), to) != -1L) {
                    Files.createDirectories(to.getParent());
                    Files.copy(file.getValue(), to, StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                }
            }
            report.add("installed " + GROUP + ":" + folder + ":" + VERSION + " from " + jar + " with "
                    + (jars - 1) + " dependency jar(s) into " + target + " (" + copied + " file(s) copied"
                    + (closure.missing().isEmpty() ? ")" : "; not found: " + String.join(", ", closure.missing()) + ")"));
        }
        if (report.isEmpty()) {
            report.add(connectors.isEmpty() ? "nothing to install: this program has no connector for this installer"
                    : "nothing to install: no built jar of " + String.join(", ", connectors) + " in " + source
                            + " or a module's target folder");
        }
        return report;
    }

    private List<String> connectors() throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = getInstallerClass().getResourceAsStream("installer.properties")) {
            if (in != null) {
                properties.load(in);
            }
        }
        return Arrays.stream(properties.getProperty("connectors", "").split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
