// The studio stand-in's start: finds the tasks that the modules on the class path register (ServiceLoader files
// under META-INF/services, one per task type) and runs them as the studio would. The command line (main) and the
// tests call the same methods. Settings (system property, else environment variable, else default):
//   studio.repository        / STUDIO_REPOSITORY        the studio's component repository folder (Maven layout),
//                                                         where installers put connectors and lookups resolve them;
//                                                         default ~/.studio/repository
//   studio.source.repository / STUDIO_SOURCE_REPOSITORY the local Maven repository the connector jars come from;
//                                                         default maven.repo.local, else ~/.m2/repository
//   studio.build.root        / STUDIO_BUILD_ROOT        the work tree whose <folder>/target holds built jars;
//                                                         default the working folder and its parent
package standin.studio;

import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.talend.core.model.general.ModuleNeeded;
import org.talend.core.model.migration.AbstractJobMigrationTask;
import org.talend.core.model.process.IDataPrepLookupService;
import org.talend.core.model.properties.Item;
import org.talend.core.model.utils.BaseComponentInstallerTask;
import org.talend.core.runtime.maven.MavenArtifact;
import org.talend.core.runtime.maven.MavenUrlHelper;
import org.talend.designer.core.model.utils.emf.talendfile.ElementParameterType;
import org.talend.designer.core.model.utils.emf.talendfile.NodeType;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.migration.IMigrationTask;
import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Studio {

    private static final String USAGE = "commands: tasks | install | migrate <job.item> | lookup <mvn:group/artifact/version>";

    public static Path repository() {
        return setting("studio.repository", Paths.get(System.getProperty("user.home"), ".studio", "repository").toString());
    }

    public static Path sourceRepository() {
        return setting("studio.source.repository", System.getProperty("maven.repo.local",
                Paths.get(System.getProperty("user.home"), ".m2", "repository").toString()));
    }

    public static List<Path> buildRoots() {
        final Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        final Path root = setting("studio.build.root", null);
        return root != null ? List.of(root) : dir.getParent() == null ? List.of(dir) : List.of(dir, dir.getParent());
    }

    private static Path setting(final String name, final String fallback) {
        final String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value != null ? Paths.get(value) : fallback == null ? null : Paths.get(fallback);
    }

    /** The installer tasks registered on the class path. */
    public List<BaseComponentInstallerTask> installers() {
        final Map<Class<?>, BaseComponentInstallerTask> tasks = new LinkedHashMap<>();
        ServiceLoader.load(BaseComponentInstallerTask.class).forEach(t -> tasks.putIfAbsent(t.getClass(), t));
        ServiceLoader.load(TCKComponentInstallerTask.class).forEach(t -> tasks.putIfAbsent(t.getClass(), t));
        return new ArrayList<>(tasks.values());
    }

    /** Runs every installer task: installer class name -> its report. */
    public Map<String, List<String>> install() throws Exception {
        final Map<String, List<String>> reports = new LinkedHashMap<>();
        for (final BaseComponentInstallerTask task : installers()) {
            reports.put(task.getClass().getName(), task.install());
        }
        return reports;
    }

    /** The job migration tasks registered on the class path, in their order. */
    public List<AbstractJobMigrationTask> migrations() {
        final List<AbstractJobMigrationTask> tasks = new ArrayList<>();
        ServiceLoader.load(AbstractJobMigrationTask.class).forEach(tasks::add);
        tasks.sort(Comparator.comparing(AbstractJobMigrationTask::getOrder));
        return tasks;
    }

    /** Runs every migration task on the item: task class name -> its result. */
    public Map<String, IMigrationTask.ExecutionResult> migrate(final Item item) {
        final Map<String, IMigrationTask.ExecutionResult> results = new LinkedHashMap<>();
        migrations().forEach(t -> results.put(t.getClass().getName(), t.execute(item)));
        return results;
    }

    /** Asks every registered lookup service for the libraries the module of this Maven URI needs. */
    public List<ModuleNeeded> lookup(final String mavenUri) {
        final List<ModuleNeeded> modules = new ArrayList<>();
        final MavenArtifact artifact = MavenUrlHelper.parseMvnUrl(mavenUri);
        final ModuleNeeded module = artifact == null ? new ModuleNeeded(mavenUri, mavenUri, true, mavenUri)
                : new ModuleNeeded(artifact.getArtifactId(), artifact.getFileName(), true, mavenUri);
        ServiceLoader.load(IDataPrepLookupService.class).forEach(s -> modules.addAll(s.getLookupModuleNeeded(module)));
        return modules;
    }

    /** Reads a saved job: {@code <process><node componentName=".."><elementParameter name=".." value=".."/>}. */
    public static Item readItem(final Path file) throws Exception {
        final ProcessType process = new ProcessType();
        final NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
                .getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element element = (Element) nodes.item(i);
            final NodeType node = new NodeType();
            node.setComponentName(element.getAttribute("componentName"));
            final NodeList parameters = element.getElementsByTagName("elementParameter");
            for (int j = 0; j < parameters.getLength(); j++) {
                final Element p = (Element) parameters.item(j);
                node.getElementParameter().add(new ElementParameterType(p.getAttribute("name"),
                        p.hasAttribute("value") ? p.getAttribute("value") : null));
            }
            process.getNode().add(node);
        }
        return new Item(process);
    }

    /** Writes a saved job in the form {@link #readItem} reads. */
    public static String writeItem(final Item item) throws Exception {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element process = (Element) document.appendChild(document.createElement("process"));
        for (final NodeType node : item.getProcess().getNode()) {
            final Element element = (Element) process.appendChild(document.createElement("node"));
            element.setAttribute("componentName", node.getComponentName());
            for (final ElementParameterType parameter : node.getElementParameter()) {
                final Element p = (Element) element.appendChild(document.createElement("elementParameter"));
                p.setAttribute("name", parameter.getName());
                if (parameter.getValue() != null) {
                    p.setAttribute("value", parameter.getValue());
                }
            }
        }
        final StringWriter out = new StringWriter();
        final var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toString().trim();
    }

    public static void main(final String[] args) throws Exception {
        final PrintStream out = System.out;
        final Studio studio = new Studio();
        final String command = args.length == 0 ? "" : args[0];
        switch (command) {
        case "tasks" -> {
            studio.installers().forEach(t -> out.println("installer " + t.getClass().getName()));
            studio.migrations().forEach(t -> out.println("migration " + t.getClass().getName() + " " + t.getOrder().toInstant()));
            ServiceLoader.load(IDataPrepLookupService.class).forEach(s -> out.println("lookup " + s.getClass().getName()));
        }
        case "install" -> studio.install().forEach((task, report) -> report.forEach(line -> out.println(task + ": " + line)));
        case "migrate" -> {
            final Item item = readItem(Paths.get(args[1]));
            studio.migrate(item).forEach((task, result) -> out.println(task + ": " + result));
            out.println(writeItem(item));
        }
        case "lookup" -> studio.lookup(args[1]).forEach(m -> out.println(m.getModuleName() + " " + m.getMavenUri()));
        default -> {
            System.err.println(USAGE);
            System.exit(2);
        }
        }
    }
}
