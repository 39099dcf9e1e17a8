// The host stand-in: the program's start. It finds the components and actions of the module on the class path,
// builds their configuration from option paths, creates them with their services, runs them, calls actions, runs
// migrations and lists what it found. The command line (main) and the tests call the same methods.
package org.talend.sdk.component.runtime.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.talend.sdk.component.api.component.Components;
import org.talend.sdk.component.api.component.MigrationHandler;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.context.RuntimeContext;
import org.talend.sdk.component.api.context.RuntimeContextHolder;
import org.talend.sdk.component.api.input.Assessor;
import org.talend.sdk.component.api.input.Emitter;
import org.talend.sdk.component.api.input.PartitionMapper;
import org.talend.sdk.component.api.input.PartitionSize;
import org.talend.sdk.component.api.input.Producer;
import org.talend.sdk.component.api.input.Split;
import org.talend.sdk.component.api.processor.AfterGroup;
import org.talend.sdk.component.api.processor.BeforeGroup;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.LastGroup;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Action;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.dependency.DynamicDependencies;
import org.talend.sdk.component.api.service.asyncvalidation.AsyncValidation;
import org.talend.sdk.component.api.service.completion.DynamicValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.connection.CloseConnection;
import org.talend.sdk.component.api.service.connection.CloseConnectionObject;
import org.talend.sdk.component.api.service.connection.Connection;
import org.talend.sdk.component.api.service.connection.CreateConnection;
import org.talend.sdk.component.api.service.healthcheck.HealthCheck;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;
import org.talend.sdk.component.api.service.update.Update;
import org.talend.sdk.component.api.standalone.DriverRunner;
import org.talend.sdk.component.api.standalone.RunAtDriver;
import org.talend.sdk.component.runtime.manager.ComponentManager;
import org.talend.sdk.component.runtime.manager.reflect.parameterenricher.BaseParameterEnricher;
import org.talend.sdk.component.spi.component.ComponentMetadataEnricher;

public class Host {

    public static final String DEFAULT_BRANCH = "__default__";

    /** Prefix of the run's configuration keys that configure its reference connection (the @CreateConnection action's options). */
    public static final String CONNECTION_PREFIX = "$connection.";

    /** The action annotations and the action type each one declares. */
    private static final Map<Class<? extends Annotation>, String> ACTION_TYPES = new LinkedHashMap<>();

    static {
        ACTION_TYPES.put(HealthCheck.class, "healthcheck");
        ACTION_TYPES.put(Suggestions.class, "suggestions");
        ACTION_TYPES.put(DynamicValues.class, "dynamic_values");
        ACTION_TYPES.put(Update.class, "update");
        ACTION_TYPES.put(DiscoverSchema.class, "schema");
        ACTION_TYPES.put(DiscoverSchemaExtended.class, "schema_extended");
        ACTION_TYPES.put(AsyncValidation.class, "validation");
        ACTION_TYPES.put(CreateConnection.class, "create_connection");
        ACTION_TYPES.put(CloseConnection.class, "close_connection");
        ACTION_TYPES.put(DynamicDependencies.class, "dynamic_dependencies");
        ACTION_TYPES.put(Action.class, "user");
    }

    private final List<Component> components = new ArrayList<>();

    private final List<ActionRef> actions = new ArrayList<>();

    /** A host of the components and actions in the class path's folders (the module's own classes) and numbered modules' jars. */
    public Host() {
        this(classPathFolders());
    }

    public Host(final List<Path> roots) {
        roots.stream().flatMap(Host::classNames).distinct().sorted().map(Host::load).filter(Objects::nonNull).forEach(this::scan);
        components.sort(Comparator.comparing(Component::id));
    }

    // ---------------------------------------------------------------- discovery

    /**
     * The folders of the class path and its jars of the project's numbered modules ("057_marketing-1.0.0-SNAPSHOT.jar"):
     * the context loader's (a plugin such as exec:java runs the host in one), else the JVM's.
     */
    static List<Path> classPathFolders() {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final Stream<Path> entries = loader instanceof URLClassLoader
                ? Arrays.stream(((URLClassLoader) loader).getURLs()).filter(u -> "file".equals(u.getProtocol())).map(Host::path)
                : Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(Paths::get);
        return entries.filter(p -> Files.isDirectory(p) || p.getFileName().toString().matches("[0-9]{3}_.*\\.jar"))
                .collect(Collectors.toList());
    }

    private static Path path(final URL url) {
        try {
            return Paths.get(url.toURI());
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Stream<String> classNames(final Path entry) {
        try (FileSystem jar = Files.isDirectory(entry) ? null : FileSystems.newFileSystem(entry);
                Stream<Path> files = Files.walk(jar == null ? entry : jar.getPath("/"))) {
            final Path root = jar == null ? entry : jar.getPath("/");
            return files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(n -> n.endsWith(".class") && !n.startsWith("META-INF"))
                    .map(n -> n.substring(0, n.length() - ".class".length()).replace('/', '.')).collect(Collectors.toList()).stream();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> load(final String name) {
        try {
            return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
        } catch (final Throwable e) {
            return null;
        }
    }

    private void scan(final Class<?> type) {
        try {
            final Processor processor = type.getAnnotation(Processor.class);
            final Emitter emitter = type.getAnnotation(Emitter.class);
            final PartitionMapper mapper = type.getAnnotation(PartitionMapper.class);
            final DriverRunner runner = type.getAnnotation(DriverRunner.class);
            if (processor != null) {
                components.add(new Component(family(type, processor.family()), processor.name(), "processor", type));
            } else if (mapper != null) {
                components.add(new Component(family(type, ""), mapper.name(), "mapper", type));
            } else if (emitter != null) {
                components.add(new Component(family(type, ""), emitter.name(), "emitter", type));
            } else if (runner != null) {
                components.add(new Component(family(type, runner.family()), runner.name(), "driver-runner", type));
            }
            if (type.isAnnotationPresent(Service.class) || type.isInterface()) {
                for (final Method method : type.getMethods()) {
                    for (final Map.Entry<Class<? extends Annotation>, String> actionType : ACTION_TYPES.entrySet()) {
                        final Annotation annotation = method.getAnnotation(actionType.getKey());
                        if (annotation != null) {
                            final String declaredFamily = (String) attribute(annotation, "family");
                            actions.add(new ActionRef(family(type, declaredFamily), actionType.getValue(),
                                    (String) attribute(annotation, "value"), type, method));
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            // a class whose annotations or methods can't be read is not a component
        }
    }

    private static Object attribute(final Annotation annotation, final String name) {
        try {
            return annotation.annotationType().getMethod(name).invoke(annotation);
        } catch (final ReflectiveOperationException e) {
            return "";
        }
    }

    /** The family declared on the component, else the @Components family of its package or a parent package. */
    private static String family(final Class<?> type, final String declared) {
        if (declared != null && !declared.isEmpty()) {
            return declared;
        }
        for (String pkg = type.getPackageName(); !pkg.isEmpty(); pkg = pkg.contains(".") ? pkg.substring(0, pkg.lastIndexOf('.')) : "") {
            final Class<?> info = load(pkg + ".package-info");
            if (info != null && info.isAnnotationPresent(Components.class)) {
                return info.getAnnotation(Components.class).family();
            }
        }
        return "";
    }

    public Component component(final String id) {
        return components.stream().filter(c -> c.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No component " + id + "; known: "
                        + components.stream().map(Component::id).collect(Collectors.joining(", "))));
    }

    // ---------------------------------------------------------------- listing

    /** The components with their metadata and option metadata, the actions, and the shared classes of customizers. */
    public String components() {
        final List<ComponentMetadataEnricher> enrichers = new ArrayList<>();
        ServiceLoader.load(ComponentMetadataEnricher.class).forEach(enrichers::add);
        final List<BaseParameterEnricher> parameterEnrichers = new ArrayList<>();
        ServiceLoader.load(BaseParameterEnricher.class).forEach(parameterEnrichers::add);
        final StringBuilder out = new StringBuilder();
        for (final Component component : components) {
            out.append(component.id()).append(" (").append(component.kind()).append(", version ").append(component.version())
                    .append(", ").append(component.type().getName()).append(")\n");
            final Map<String, String> metadata = new TreeMap<>();
            enrichers.forEach(e -> metadata.putAll(e.onComponent(component.type(), component.type().getAnnotations())));
            metadata.forEach((k, v) -> out.append("  ").append(k).append(" = ").append(v).append('\n'));
            final Map<String, String> options = new TreeMap<>();
            configurationParameters(component.type()).forEach(p -> optionMetadata(p.getValue(), p.getKey(), parameterEnrichers, options, 0));
            options.forEach((k, v) -> out.append("  ").append(k).append(" = ").append(v).append('\n'));
        }
        actions.stream().sorted(Comparator.comparing(a -> a.family() + "/" + a.type() + "/" + a.name()))
                .forEach(a -> out.append("action ").append(a.family()).append(' ').append(a.type()).append(' ').append(a.name())
                        .append(" (").append(a.service().getSimpleName()).append('.').append(a.method().getName()).append(")\n"));
        ServiceLoader.load(ComponentManager.Customizer.class)
                .forEach(c -> out.append("shared with containers (").append(c.getClass().getSimpleName()).append("): ")
                        .append(c.containerClassesAndPackages().collect(Collectors.joining(", "))).append('\n'));
        return out.toString();
    }

    private static List<Map.Entry<String, Class<?>>> configurationParameters(final Class<?> type) {
        final List<Map.Entry<String, Class<?>>> result = new ArrayList<>();
        for (final Constructor<?> constructor : type.getConstructors()) {
            for (final Parameter parameter : constructor.getParameters()) {
                if (parameter.isAnnotationPresent(Option.class) || Configurations.isConfiguration(parameter.getType())) {
                    result.add(Map.entry(optionName(parameter), parameter.getType()));
                }
            }
        }
        return result;
    }

    private static void optionMetadata(final Class<?> type, final String path, final List<BaseParameterEnricher> enrichers,
            final Map<String, String> out, final int depth) {
        if (depth > 10) {
            return;
        }
        Configurations.options(type).forEach(field -> {
            final String fieldPath = path + "." + Configurations.optionName(field);
            for (final Annotation annotation : field.getAnnotations()) {
                enrichers.forEach(e -> e.onParameterAnnotation(fieldPath, field.getGenericType(), annotation)
                        .forEach((k, v) -> out.put(fieldPath + " :: " + k, v)));
            }
            if (Configurations.isConfiguration(field.getType())) {
                optionMetadata(field.getType(), fieldPath, enrichers, out, depth + 1);
            }
        });
    }

    // ---------------------------------------------------------------- runs

    /**
     * Runs a component on the configuration and input records. Returns what each output branch received; driver
     * runners and outputs with no branch give an empty map. The variables that components publish through their
     * runtime context are under the "$variables" key.
     */
    public Map<String, List<Object>> run(final String id, final Map<String, String> configuration, final List<Record> input) {
        final Component component = component(id);
        final Services services = new Services();
        final Map<String, List<Object>> outputs = new LinkedHashMap<>();
        final RuntimeContextHolder context = new RuntimeContextHolder(id, new LinkedHashMap<>());
        try {
            // the plugins that the family's dynamic_dependencies action names for this configuration
            final Optional<ActionRef> dependencies = actions.stream()
                    .filter(a -> a.family().equals(component.family) && a.type().equals("dynamic_dependencies")).findFirst();
            if (dependencies.isPresent()) {
                services.loadPlugins((Collection<String>) action(dependencies.get(), configuration, null, services));
            }
            switch (component.kind()) {
            case "processor":
                runProcessor(newComponent(component.type(), configuration, services, context), input, outputs);
                break;
            case "emitter":
                produce(newComponent(component.type(), configuration, services, context), outputs);
                break;
            case "mapper":
                runMapper(newComponent(component.type(), configuration, services, context), configuration, services, context, outputs);
                break;
            default:
                final Object runner = newComponent(component.type(), configuration, services, context);
                Services.invoke(runner, PostConstruct.class);
                try {
                    lifecycle(runner, RunAtDriver.class).forEach(m -> call(runner, m));
                } finally {
                    Services.invoke(runner, PreDestroy.class);
                }
            }
        } finally {
            services.close();
        }
        if (!context.getAll().isEmpty()) {
            outputs.put("$variables", List.of(new LinkedHashMap<>(context.getAll())));
        }
        return outputs;
    }

    private Object newComponent(final Class<?> type, final Map<String, String> configuration, final Services services,
            final RuntimeContextHolder context) {
        final Constructor<?> constructor = Arrays.stream(type.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException(type + " has no public constructor"));
        final Object[] args = Arrays.stream(constructor.getParameters()).map(p -> argument(p, configuration, services, context, null))
                .toArray();
        final Object instance;
        try {
            instance = constructor.newInstance(args);
        } catch (final InvocationTargetException e) {
            throw unwrap(e);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.inject(instance);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(RuntimeContext.class) && field.getType() == RuntimeContextHolder.class) {
                    try {
                        field.setAccessible(true);
                        field.set(instance, context);
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        connect(instance, configuration, services);
        return instance;
    }

    /**
     * Sets the component's @Connection fields to the run's reference connection, when the configuration has keys
     * under CONNECTION_PREFIX: made once per run by the family's @CreateConnection action, whose options those keys
     * are (prefix removed), and closed by its @CloseConnection action when the run ends.
     */
    private void connect(final Object instance, final Map<String, String> configuration, final Services services) {
        final Map<String, String> options = configuration.entrySet().stream().filter(e -> e.getKey().startsWith(CONNECTION_PREFIX))
                .collect(Collectors.toMap(e -> e.getKey().substring(CONNECTION_PREFIX.length()), Map.Entry::getValue));
        if (options.isEmpty()) {
            return;
        }
        final String family = components.stream().filter(c -> c.type() == instance.getClass()).map(c -> c.family).findFirst()
                .orElseGet(() -> family(instance.getClass(), ""));
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Connection.class)) {
                    continue;
                }
                if (services.connection == null) {
                    final ActionRef create = actions.stream().filter(a -> a.family().equals(family) && a.type().equals("create_connection"))
                            .findFirst().orElseThrow(() -> new IllegalArgumentException("No create_connection action in " + family));
                    final Object connection = action(create, options, null, services);
                    services.connection = connection;
                    actions.stream().filter(a -> a.family().equals(family) && a.type().equals("close_connection")).findFirst()
                            .ifPresent(close -> services.connectionCloser = () -> {
                                final CloseConnectionObject closer = (CloseConnectionObject) action(close, options, null, services);
                                closer.setConnection(connection);
                                closer.close();
                            });
                }
                try {
                    field.setAccessible(true);
                    field.set(instance, services.connection);
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String optionName(final Parameter parameter) {
        final Option option = parameter.getAnnotation(Option.class);
        return option != null && !option.value().isEmpty() ? option.value()
                : parameter.isNamePresent() && option != null ? parameter.getName() : "configuration";
    }

    /** The value of a constructor or action parameter: its configuration, the runtime context, an input schema or a service. */
    private Object argument(final Parameter parameter, final Map<String, String> configuration, final Services services,
            final RuntimeContextHolder context, final Schema schema) {
        final Class<?> type = parameter.getType();
        if (parameter.isAnnotationPresent(RuntimeContext.class) || type == RuntimeContextHolder.class) {
            return context;
        }
        if (type == Schema.class) {
            return schema;
        }
        // a list parameter with no @Option (e.g. List<SchemaInfo> schemaInfos) bound from "schemaInfos[0].label=..." keys
        if (!parameter.isAnnotationPresent(Option.class) && Collection.class.isAssignableFrom(type) && parameter.isNamePresent()
                && configuration.keySet().stream().anyMatch(k -> k.startsWith(parameter.getName() + "["))) {
            return Configurations.bind(parameter.getParameterizedType(), parameter.getName(), configuration);
        }
        if (!parameter.isAnnotationPresent(Option.class) && (services.isService(type) || type.isInterface() && !Configurations.isValue(type)
                || !Configurations.isConfiguration(type) && !Configurations.isValue(type))) {
            return services.get(type);
        }
        String name = optionName(parameter);
        if (!parameter.isAnnotationPresent(Option.class) && parameter.isNamePresent()
                && configuration.keySet().stream().anyMatch(k -> k.equals(parameter.getName()) || k.startsWith(parameter.getName() + ".")
                        || k.startsWith(parameter.getName() + "["))) {
            name = parameter.getName();
        }
        final Object value = Configurations.bind(parameter.getParameterizedType(), name, configuration);
        return value == null && type.isPrimitive() ? Configurations.scalar(type, type == boolean.class ? "false" : "0") : value;
    }

    private void runProcessor(final Object processor, final List<Record> input, final Map<String, List<Object>> outputs) {
        // driver-side steps of a processor (public no-argument runAtDriver / runAtDriverOnSuccess): once before the
        // records, and once after they all went through without error
        final Optional<Method> atDriver = driverStep(processor, "runAtDriver");
        final Optional<Method> atDriverOnSuccess = driverStep(processor, "runAtDriverOnSuccess");
        atDriver.ifPresent(m -> call(processor, m));
        runProcessorLifecycle(processor, input, outputs);
        atDriverOnSuccess.ifPresent(m -> call(processor, m));
    }

    private static Optional<Method> driverStep(final Object processor, final String name) {
        try {
            return Optional.of(processor.getClass().getMethod(name));
        } catch (final NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    private void runProcessorLifecycle(final Object processor, final List<Record> input, final Map<String, List<Object>> outputs) {
        Services.invoke(processor, PostConstruct.class);
        try {
            final List<Method> before = lifecycle(processor, BeforeGroup.class);
            final List<Method> after = lifecycle(processor, AfterGroup.class);
            final Optional<Method> listener = lifecycle(processor, ElementListener.class).stream().findFirst();
            // @BeforeGroup and @AfterGroup methods run once each here, around all input records
            // taken as a single group, and a @LastGroup parameter always gets true. The
            // framework's runtime instead cuts the input into groups by batch size and calls these
            // methods around each group.
            before.forEach(m -> call(processor, m));
            if (listener.isPresent()) {
                for (final Record record : input) {
                    final Object result = call(processor, listener.get(), groupArguments(listener.get(), record, input, outputs));
                    if (result != null) {
                        outputs.computeIfAbsent(DEFAULT_BRANCH, k -> new ArrayList<>()).add(result);
                    }
                }
            }
            after.forEach(m -> call(processor, m, groupArguments(m, null, input, outputs)));
        } finally {
            Services.invoke(processor, PreDestroy.class);
        }
    }

    /** Arguments of a listener: the input record (converted to the parameter's type), the group's records, emitters, last group. */
    private static Object[] groupArguments(final Method method, final Record record, final List<Record> group,
            final Map<String, List<Object>> outputs) {
        return Arrays.stream(method.getParameters()).map(p -> {
            if (p.isAnnotationPresent(Output.class)) {
                final String branch = p.getAnnotation(Output.class).value();
                return (OutputEmitter<Object>) value -> outputs.computeIfAbsent(branch, k -> new ArrayList<>()).add(value);
            }
            if (p.isAnnotationPresent(LastGroup.class)) {
                return true;
            }
            if (Collection.class.isAssignableFrom(p.getType())) {
                return new ArrayList<>(group);
            }
            if (p.isAnnotationPresent(Input.class) || record != null) {
                return adapt(record, p.getType());
            }
            return null;
        }).toArray();
    }

    private static Object adapt(final Record record, final Class<?> type) {
        if (record == null || type.isInstance(record)) {
            return record;
        }
        final JsonValue json = Json.toJson(record);
        return JsonValue.class.isAssignableFrom(type) ? json : Json.JSONB.fromJson(json.toString(), type);
    }

    private void runMapper(final Object mapper, final Map<String, String> configuration, final Services services,
            final RuntimeContextHolder context, final Map<String, List<Object>> outputs) {
        Services.invoke(mapper, PostConstruct.class);
        try {
            long size = 1;
            for (final Method method : lifecycle(mapper, Assessor.class)) {
                size = ((Number) call(mapper, method)).longValue();
            }
            final long assessed = size;
            List<?> parts = List.of(mapper);
            for (final Method method : lifecycle(mapper, Split.class)) {
                parts = (List<?>) call(mapper, method, Arrays.stream(method.getParameters())
                        .map(p -> p.isAnnotationPresent(PartitionSize.class) ? (Object) assessed : null).toArray());
            }
            for (final Object part : parts) {
                final Method create = lifecycle(part, Emitter.class).stream().findFirst()
                        .orElseThrow(() -> new IllegalStateException(part.getClass() + " has no @Emitter method"));
                final Object source = call(part, create);
                services.inject(source);
                produce(source, outputs);
            }
        } finally {
            Services.invoke(mapper, PreDestroy.class);
        }
    }

    private static void produce(final Object source, final Map<String, List<Object>> outputs) {
        Services.invoke(source, PostConstruct.class);
        try {
            final Method producer = lifecycle(source, Producer.class).stream().findFirst()
                    .orElseThrow(() -> new IllegalStateException(source.getClass() + " has no @Producer method"));
            final List<Object> out = outputs.computeIfAbsent(DEFAULT_BRANCH, k -> new ArrayList<>());
            for (Object next = call(source, producer); next != null; next = call(source, producer)) {
                out.add(next);
            }
        } finally {
            Services.invoke(source, PreDestroy.class);
        }
    }

    private static List<Method> lifecycle(final Object instance, final Class<? extends Annotation> marker) {
        final List<Method> methods = new ArrayList<>();
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Arrays.stream(c.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(marker) && !m.isBridge())
                    .filter(m -> methods.stream().noneMatch(o -> o.getName().equals(m.getName())
                            && Arrays.equals(o.getParameterTypes(), m.getParameterTypes())))
                    .forEach(methods::add);
        }
        return methods;
    }

    static Object call(final Object instance, final Method method, final Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(instance, args);
        } catch (final InvocationTargetException e) {
            throw unwrap(e);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static RuntimeException unwrap(final InvocationTargetException e) {
        final Throwable cause = e.getTargetException();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause.getMessage(), cause);
    }

    // ---------------------------------------------------------------- actions

    /**
     * Calls a service action. Its parameters are bound from the configuration by their option names (a parameter with
     * no name: "configuration"); a Schema parameter gets the schema of the first input record, if any.
     */
    public Object action(final String family, final String type, final String name, final Map<String, String> configuration,
            final List<Record> input) {
        final String wanted = "discoverschema".equals(type) ? "schema" : type;
        final ActionRef action = actions.stream()
                .filter(a -> a.type().equals(wanted) && a.name().equals(name) && (family == null || family.isEmpty() || a.family().equals(family)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No action " + family + "/" + type + "/" + name));
        final Services services = new Services();
        try {
            return action(action, configuration, input, services);
        } finally {
            services.close();
        }
    }

    /** Calls the action with the given services (a run's reference connection uses the run's). */
    private Object action(final ActionRef action, final Map<String, String> configuration, final List<Record> input,
            final Services services) {
        final Object service = services.get(action.service());
        final Schema schema = input == null || input.isEmpty() ? null : input.get(0).getSchema();
        final RuntimeContextHolder context = new RuntimeContextHolder(action.name(), new LinkedHashMap<>());
        final Object[] args = Arrays.stream(action.method().getParameters())
                .map(p -> argument(p, configuration, services, context, schema)).toArray();
        return call(service, action.method(), args);
    }

    // ---------------------------------------------------------------- migrations

    /**
     * Runs a handler class given by name, or the migration handlers of a component (by id): the component's on the whole
     * configuration, then each versioned configuration type's on the keys under its path (path removed), on a flat
     * configuration saved under the given version.
     */
    public Map<String, String> migrate(final String target, final int fromVersion, final Map<String, String> configuration) {
        final Class<?> handlerType = load(target);
        if (handlerType != null && MigrationHandler.class.isAssignableFrom(handlerType)) {
            return migrate(handlerType, fromVersion, configuration);
        }
        final Component component = component(target);
        final Map<String, Class<?>> handlers = new LinkedHashMap<>();
        handlers(component.type(), "", handlers, 0);
        if (handlers.isEmpty()) {
            throw new IllegalArgumentException(target + " has no migration handler");
        }
        final Map<String, String> result = new LinkedHashMap<>(configuration);
        handlers.forEach((path, handler) -> {
            final String prefix = path.isEmpty() ? "" : path + ".";
            final Map<String, String> own = result.entrySet().stream().filter(e -> e.getKey().startsWith(prefix))
                    .collect(Collectors.toMap(e -> e.getKey().substring(prefix.length()), Map.Entry::getValue));
            if (!own.isEmpty() || path.isEmpty()) {
                result.keySet().removeIf(k -> k.startsWith(prefix));
                migrate(handler, fromVersion, own).forEach((k, v) -> result.put(prefix + k, v));
            }
        });
        return result;
    }

    /** The handlers of the type's @Version and of its nested configuration types, by option path ("" for the component). */
    private static void handlers(final Class<?> type, final String path, final Map<String, Class<?>> out, final int depth) {
        final Version version = type.getAnnotation(Version.class);
        if (version != null && version.migrationHandler() != MigrationHandler.class) {
            out.put(path, version.migrationHandler());
        }
        if (path.isEmpty()) {
            configurationParameters(type).forEach(p -> handlers(p.getValue(), p.getKey(), out, depth + 1));
        } else if (depth <= 10) {
            Configurations.options(type).filter(f -> Configurations.isConfiguration(f.getType()))
                    .forEach(f -> handlers(f.getType(), path + "." + Configurations.optionName(f), out, depth + 1));
        }
    }

    private static Map<String, String> migrate(final Class<?> handlerType, final int fromVersion, final Map<String, String> configuration) {
        final Services services = new Services();
        try {
            final MigrationHandler handler = (MigrationHandler) services.create(handlerType);
            services.inject(handler);
            return handler.migrate(fromVersion, new LinkedHashMap<>(configuration));
        } finally {
            services.close();
        }
    }

    // ---------------------------------------------------------------- inputs and outputs

    /** Records of a JSON array of objects. */
    public List<Record> records(final Reader json) {
        final org.talend.sdk.component.api.service.record.RecordBuilderFactory factory = new Services().records();
        return Json.PROVIDER.createReader(json).readArray().stream().map(v -> Json.toRecord(factory, (JsonObject) v))
                .collect(Collectors.toList());
    }

    /** The JSON text of a record or of any other value. */
    public static String toJson(final Object value) {
        return Json.toJson(value).toString();
    }

    /** Sets the object's @Service fields (e.g. a test's) with the services of a new run, as a component's are set. */
    public static <T> T injectServices(final T instance) {
        new Services().inject(instance);
        return instance;
    }

    public static Map<String, String> properties(final Path file) throws IOException {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        return properties.stringPropertyNames().stream().collect(Collectors.toMap(Function.identity(), properties::getProperty, (a, b) -> a,
                TreeMap::new));
    }

    // ---------------------------------------------------------------- command line

    public static void main(final String[] args) throws Exception {
        int status;
        try {
            status = run(args, System.out);
        } catch (final Throwable e) {
            // printed here: exec:java would format it after the module's class loader is closed
            e.printStackTrace();
            status = 1;
        }
        // the JVM ends with the run, as a job's does: threads a component leaves to its shutdown hooks don't hold it
        System.exit(status);
    }

    static int run(final String[] args, final PrintStream out) throws Exception {
        if (args.length == 0) {
            out.println("usage: components | run <Family/Name> <props> [input.json] | action <family> <type> <name> <props> [input.json]"
                    + " | migrate <Family/Name | handler class> <fromVersion> <props>");
            return 1;
        }
        final Host host = new Host();
        switch (args[0]) {
        case "components":
            out.print(host.components());
            return 0;
        case "run":
            final Map<String, List<Object>> result = host.run(args[1], properties(Paths.get(args[2])), input(host, args, 3));
            result.forEach((branch, values) -> values.forEach(v -> out.println("{\"branch\":" + toJson(branch) + ",\"record\":" + toJson(v) + "}")));
            return 0;
        case "action":
            // "-" names an action declared without a name
            out.println(toJson(host.action(args[1], args[2], "-".equals(args[3]) ? "" : args[3], properties(Paths.get(args[4])),
                    input(host, args, 5))));
            return 0;
        case "migrate":
            host.migrate(args[1], Integer.parseInt(args[2]), properties(Paths.get(args[3]))).entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).forEach(e -> out.println(e.getKey() + "=" + e.getValue()));
            return 0;
        default:
            out.println("unknown command " + args[0]);
            return 1;
        }
    }

    private static List<Record> input(final Host host, final String[] args, final int index) throws IOException {
        if (args.length <= index) {
            return List.of();
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(args[index]), StandardCharsets.UTF_8)) {
            return host.records(reader);
        }
    }

    // ---------------------------------------------------------------- model

    public static final class Component {

        private final String family;

        private final String name;

        private final String kind;

        private final Class<?> type;

        Component(final String family, final String name, final String kind, final Class<?> type) {
            this.family = family;
            this.name = name.isEmpty() ? type.getSimpleName() : name;
            this.kind = kind;
            this.type = type;
        }

        public String id() {
            return family + "/" + name;
        }

        public String kind() {
            return kind;
        }

        public Class<?> type() {
            return type;
        }

        public int version() {
            final Version version = type.getAnnotation(Version.class);
            return version == null ? 1 : version.value();
        }
    }

    private static final class ActionRef {

        private final String family;

        private final String type;

        private final String name;

        private final Class<?> service;

        private final Method method;

        ActionRef(final String family, final String type, final String name, final Class<?> service, final Method method) {
            this.family = family;
            this.type = type;
            this.name = name;
            this.service = service;
            this.method = method;
        }

        String family() {
            return family;
        }

        String type() {
            return type;
        }

        String name() {
            return name;
        }

        Class<?> service() {
            return service;
        }

        Method method() {
            return method;
        }
    }
}
