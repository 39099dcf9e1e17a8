// Part of the studio stand-in (its own helper, no studio type): what a connector jar needs, read from the Maven
// poms of a local repository folder: the connector's pom, parent and imported poms, and its compile/runtime
// dependencies, transitively, optional ones and exclusions left out. Files are keyed by their Maven-layout path.
package standin.studio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ArtifactClosure {

    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    private final Path repository;

    private final Map<String, Path> files = new LinkedHashMap<>();

    private final Set<String> missing = new TreeSet<>();

    private final Set<String> seen = new HashSet<>();

    public ArtifactClosure(final Path repository) {
        this.repository = repository;
    }

    public static Path path(final Path repository, final String group, final String artifact, final String version,
            final String classifier, final String extension) {
        return repository.resolve(relative(group, artifact, version, classifier, extension));
    }

    private static String relative(final String group, final String artifact, final String version,
            final String classifier, final String extension) {
        return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + artifact + "-" + version
                + (classifier == null || classifier.isEmpty() ? "" : "-" + classifier) + "." + extension;
    }

    public Map<String, Path> files() {
        return files;
    }

    public Set<String> missing() {
        return missing;
    }

    /** Adds the connector (jar and pom, wherever they were found) and what it needs. */
    public void addConnector(final String group, final String artifact, final String version, final Path jar,
            final Path pom) {
        seen.add(group + ":" + artifact);
        files.put(relative(group, artifact, version, null, "jar"), jar);
        if (!Files.isRegularFile(pom)) {
            missing.add(group + ":" + artifact + ":" + version + ":pom");
            return;
        }
        files.put(relative(group, artifact, version, null, "pom"), pom);
        final Pom model = read(pom);
        addDependencies(model, model, Set.of());
    }

    private void addDependencies(final Pom pom, final Pom root, final Set<String> exclusions) {
        for (final Map<String, String> dependency : pom.dependencies.values()) {
            final String key = dependency.get("groupId") + ":" + dependency.get("artifactId");
            // as in Maven, the connector's dependency management also sets the versions of transitive dependencies
            final String[] rootManaged = root.managed.get(key);
            final String[] managed = rootManaged != null ? rootManaged : pom.managed.getOrDefault(key, new String[2]);
            final String scope = first(dependency.get("scope"), managed[1], "compile");
            if (!("compile".equals(scope) || "runtime".equals(scope)) || "true".equals(dependency.get("optional"))
                    || exclusions.contains(key) || exclusions.contains(dependency.get("groupId") + ":*")
                    || !seen.add(key)) {
                continue;
            }
            final String version = pom != root && rootManaged != null && rootManaged[0] != null ? rootManaged[0]
                    : first(dependency.get("version"), managed[0], null);
            if (version == null || version.contains("$") || version.matches(".*[\\[(].*")) {
                missing.add(key + (version == null ? "" : ":" + version));
                continue;
            }
            final String extension = "pom".equals(dependency.get("type")) ? "pom" : "jar";
            final String group = dependency.get("groupId");
            final String artifact = dependency.get("artifactId");
            if (!add(relative(group, artifact, version, dependency.get("classifier"), extension))) {
                missing.add(key + ":" + version);
                continue;
            }
            final String pomPath = relative(group, artifact, version, null, "pom");
            if (add(pomPath)) {
                final Set<String> excluded = new HashSet<>(exclusions);
                excluded.addAll(List.of(dependency.getOrDefault("exclusions", "").split(",")));
                addDependencies(read(repository.resolve(pomPath)), root, excluded);
            }
        }
    }

    private boolean add(final String relativePath) {
        final Path file = repository.resolve(relativePath);
        if (Files.isRegularFile(file)) {
            files.put(relativePath, file);
            return true;
        }
        return false;
    }

    private static String first(final String a, final String b, final String c) {
        return a != null ? a : b != null ? b : c;
    }

    private Pom read(final Path file) {
        final Element project;
        try {
            project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        } catch (final Exception e) {
            throw new IllegalStateException("Can't read " + file + ": " + e.getMessage(), e);
        }
        final Pom pom = new Pom();
        final Element parent = child(project, "parent");
        if (parent != null) {
            final Map<String, String> p = values(parent, Map.of());
            final String pomPath = relative(p.get("groupId"), p.get("artifactId"), p.get("version"), null, "pom");
            Path parentFile = repository.resolve(pomPath);
            final String relativePath = p.getOrDefault("relativePath", "../pom.xml");
            if (!Files.isRegularFile(parentFile) && !relativePath.isEmpty()) {
                parentFile = file.getParent().resolve(relativePath);
                parentFile = Files.isDirectory(parentFile) ? parentFile.resolve("pom.xml") : parentFile;
            }
            if (Files.isRegularFile(parentFile)) {
                files.put(pomPath, parentFile);
                final Pom inherited = read(parentFile);
                pom.properties.putAll(inherited.properties);
                pom.managed.putAll(inherited.managed);
                pom.dependencies.putAll(inherited.dependencies);
            } else {
                missing.add(p.get("groupId") + ":" + p.get("artifactId") + ":" + p.get("version") + ":pom");
            }
            pom.properties.put("project.groupId", p.get("groupId"));
            pom.properties.put("project.version", p.get("version"));
            pom.properties.put("project.parent.version", p.get("version"));
        }
        final Element properties = child(project, "properties");
        if (properties != null) {
            pom.properties.putAll(values(properties, Map.of()));
        }
        final Map<String, String> coordinates = values(project, pom.properties);
        coordinates.forEach((k, v) -> pom.properties.put("project." + k, v));
        final List<Map<String, String>> imports = new ArrayList<>();
        for (final Map<String, String> managed : dependencies(child(project, "dependencyManagement"), pom.properties)) {
            if ("import".equals(managed.get("scope"))) {
                imports.add(managed);
            } else {
                pom.managed.put(managed.get("groupId") + ":" + managed.get("artifactId"),
                        new String[] { managed.get("version"), managed.get("scope") });
            }
        }
        for (final Map<String, String> bom : imports) {
            final String bomPath = relative(bom.get("groupId"), bom.get("artifactId"), bom.get("version"), null, "pom");
            if (add(bomPath)) {
                read(repository.resolve(bomPath)).managed.forEach(pom.managed::putIfAbsent);
            } else {
                missing.add(bom.get("groupId") + ":" + bom.get("artifactId") + ":" + bom.get("version") + ":pom");
            }
        }
        for (final Map<String, String> dependency : dependencies(project, pom.properties)) {
            pom.dependencies.put(dependency.get("groupId") + ":" + dependency.get("artifactId"), dependency);
        }
        return pom;
    }

    private static List<Map<String, String>> dependencies(final Element owner, final Map<String, String> properties) {
        final List<Map<String, String>> result = new ArrayList<>();
        final Element dependencies = owner == null ? null : child(owner, "dependencies");
        for (Node n = dependencies == null ? null : dependencies.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element dependency) {
                final Map<String, String> values = values(dependency, properties);
                final List<String> exclusions = new ArrayList<>();
                final Element excluded = child(dependency, "exclusions");
                for (Node e = excluded == null ? null : excluded.getFirstChild(); e != null; e = e.getNextSibling()) {
                    if (e instanceof Element exclusion) {
                        final Map<String, String> ex = values(exclusion, properties);
                        exclusions.add(ex.get("groupId") + ":" + ex.get("artifactId"));
                    }
                }
                values.put("exclusions", String.join(",", exclusions));
                result.add(values);
            }
        }
        return result;
    }

    /** The element's children that hold text only, interpolated. */
    private static Map<String, String> values(final Element element, final Map<String, String> properties) {
        final Map<String, String> values = new HashMap<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && child(e, null) == null) {
                values.put(e.getTagName(), interpolate(e.getTextContent().trim(), properties));
            }
        }
        return values;
    }

    private static String interpolate(final String value, final Map<String, String> properties) {
        String result = value;
        for (int i = 0; i < 10 && result.contains("${"); i++) {
            final Matcher m = PROPERTY.matcher(result);
            final StringBuilder out = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(properties.getOrDefault(m.group(1), m.group())));
            }
            m.appendTail(out);
            if (out.toString().equals(result)) {
                break;
            }
            result = out.toString();
        }
        return result;
    }

    private static Element child(final Element element, final String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (name == null || name.equals(e.getTagName()))) {
                return e;
            }
        }
        return null;
    }

    private static final class Pom {

        private final Map<String, String> properties = new HashMap<>();

        private final Map<String, String[]> managed = new HashMap<>();

        private final Map<String, Map<String, String>> dependencies = new LinkedHashMap<>();
    }
}
