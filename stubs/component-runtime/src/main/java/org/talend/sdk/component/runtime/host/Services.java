// Part of the host stand-in: the services of one run. The module's own service classes (one instance each, their
// @Service fields injected, @PostConstruct called), proxies for @Internationalized and HttpClient interfaces, and
// the framework's services.
package org.talend.sdk.component.runtime.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonReaderFactory;
import javax.json.JsonWriterFactory;
import javax.json.bind.Jsonb;
import javax.json.spi.JsonProvider;
import javax.json.stream.JsonGeneratorFactory;
import javax.json.stream.JsonParserFactory;

import org.talend.sdk.component.api.internationalization.Internationalized;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.dependency.Resolver;
import org.talend.sdk.component.api.service.http.HttpClient;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.record.RecordService;
import org.talend.sdk.component.api.service.source.ProducerFinder;
import org.talend.sdk.component.runtime.record.RecordBuilderFactoryImpl;

final class Services {

    private final Map<Class<?>, Object> instances = new HashMap<>();

    /** The run's reference connection (see Host.connect) and what closes it at the end of the run, or null. */
    Object connection;

    Runnable connectionCloser;

    /** The class path's folders and module jars, and the jars of the plugins loaded for the run: what the ProducerFinder scans. */
    private final List<Path> roots = new ArrayList<>(Host.classPathFolders());

    /** The plugins loaded for the run (see loadPlugins) and the thread's class loader before, or null. */
    private Resolver.ClassLoaderDescriptor plugins;

    private ClassLoader callerLoader;

    Services() {
        final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("host");
        instances.put(RecordBuilderFactory.class, factory);
        instances.put(RecordService.class, (RecordService) Services::forwardEntry);
        instances.put(LocalCache.class, new Cache());
        instances.put(JsonProvider.class, Json.PROVIDER);
        instances.put(JsonBuilderFactory.class, Json.PROVIDER.createBuilderFactory(Map.of()));
        instances.put(JsonReaderFactory.class, Json.PROVIDER.createReaderFactory(Map.of()));
        instances.put(JsonWriterFactory.class, Json.PROVIDER.createWriterFactory(Map.of()));
        instances.put(JsonGeneratorFactory.class, Json.PROVIDER.createGeneratorFactory(Map.of()));
        instances.put(JsonParserFactory.class, Json.PROVIDER.createParserFactory(Map.of()));
        instances.put(Jsonb.class, Json.JSONB);
        instances.put(ProducerFinder.class, (ProducerFinder) this::produce);
        instances.put(Resolver.class, new LocalRepositoryResolver());
    }

    /**
     * The ProducerFinder service: runs the mapper or emitter "family/name" of the class path or of a plugin loaded for the
     * run with the given configuration (option paths) and gives its records; the version is not checked. Unknown or not
     * an input: IllegalArgumentException.
     */
    private Iterator<Record> produce(final String family, final String name, final int version, final Map<String, String> configuration) {
        final Host host = new Host(roots);
        final String id = family + "/" + name;
        final String kind = host.component(id).kind();
        if (!"mapper".equals(kind) && !"emitter".equals(kind)) {
            throw new IllegalArgumentException(id + " is a " + kind + ", not an input");
        }
        final RecordBuilderFactory factory = new RecordBuilderFactoryImpl("host");
        return host.run(id, configuration, List.of()).getOrDefault(Host.DEFAULT_BRANCH, List.of()).stream()
                .map(v -> v instanceof Record ? (Record) v : Json.toRecord(factory, (JsonObject) Json.toJson(v))).iterator();
    }

    /**
     * Loads the plugins that the references name, with the jars their TALEND-INF/dependencies.txt lists, in the thread's
     * class loader until the run ends; the ProducerFinder finds their components.
     */
    void loadPlugins(final Collection<String> references) {
        final List<Path> jars = LocalRepositoryResolver.jars(references);
        final List<String> all = new ArrayList<>(references);
        jars.forEach(jar -> all.addAll(LocalRepositoryResolver.dependencies(jar)));
        plugins = LocalRepositoryResolver.plugins(all);
        callerLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugins.asClassLoader());
        roots.addAll(jars);
    }

    RecordBuilderFactory records() {
        return (RecordBuilderFactory) instances.get(RecordBuilderFactory.class);
    }

    /** True when the host can hand a value of this type in as a service. */
    boolean isService(final Class<?> type) {
        return instances.containsKey(type) || type.isAnnotationPresent(Service.class) || type.isAnnotationPresent(Internationalized.class)
                || HttpClient.class.isAssignableFrom(type);
    }

    synchronized Object get(final Class<?> type) {
        final Object existing = instances.get(type);
        if (existing != null) {
            return existing;
        }
        if (type.isInterface() && type.isAnnotationPresent(Internationalized.class)) {
            return register(type, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return HttpClientProxy.objectMethod(proxy, type, m, args);
                }
                return message(type, m, args);
            }));
        }
        if (type.isInterface() && HttpClient.class.isAssignableFrom(type)) {
            return register(type, HttpClientProxy.create(type, this));
        }
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("No service of type " + type.getName());
        }
        final Object instance = create(type);
        register(type, instance);
        inject(instance);
        invoke(instance, PostConstruct.class);
        return instance;
    }

    private Object register(final Class<?> type, final Object instance) {
        instances.put(type, instance);
        return instance;
    }

    /** Creates an object through its widest constructor, each parameter a service. */
    Object create(final Class<?> type) {
        final Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        constructor.setAccessible(true);
        final Object[] args = Arrays.stream(constructor.getParameterTypes()).map(this::get).toArray();
        try {
            return constructor.newInstance(args);
        } catch (final InvocationTargetException e) {
            throw Host.unwrap(e);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + type.getName(), e);
        }
    }

    /** Sets the object's @Service fields (its own and its parents'). */
    void inject(final Object instance) {
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(org.talend.sdk.component.api.service.configuration.Configuration.class)
                        && field.getType() == Supplier.class && !Modifier.isStatic(field.getModifiers())) {
                    // @Configuration("prefix") Supplier<T>: T bound from the JVM's system properties under "prefix."
                    final String prefix = field.getAnnotation(org.talend.sdk.component.api.service.configuration.Configuration.class).value();
                    final java.lang.reflect.Type configurationType =
                            ((java.lang.reflect.ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    try {
                        field.setAccessible(true);
                        if (field.get(instance) == null) {
                            field.set(instance, (Supplier<Object>) () -> Configurations.bind(configurationType, prefix,
                                    System.getProperties().stringPropertyNames().stream()
                                            .collect(java.util.stream.Collectors.toMap(k -> k, System::getProperty))));
                        }
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (field.isAnnotationPresent(Service.class) && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        if (field.get(instance) == null) {
                            field.set(instance, get(field.getType()));
                        }
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Calls the object's methods carrying the lifecycle annotation, parents' first. */
    static void invoke(final Object instance, final Class<? extends java.lang.annotation.Annotation> marker) {
        final java.util.List<Class<?>> hierarchy = new java.util.ArrayList<>();
        for (Class<?> c = instance.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (final Class<?> c : hierarchy) {
            for (final Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(marker) && method.getParameterCount() == 0) {
                    Host.call(instance, method);
                }
            }
        }
    }

    /** Calls @PreDestroy on every service created for the run and unloads its plugins. */
    void close() {
        if (connectionCloser != null) {
            connectionCloser.run();
        }
        instances.values().stream().filter(i -> !Proxy.isProxyClass(i.getClass()) && i.getClass().isAnnotationPresent(Service.class))
                .forEach(i -> invoke(i, PreDestroy.class));
        if (plugins != null) {
            Thread.currentThread().setContextClassLoader(callerLoader);
            try {
                plugins.close();
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String message(final Class<?> type, final Method method, final Object[] args) {
        final String key = type.getSimpleName() + "." + method.getName();
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(type.getPackage().getName() + ".Messages", Locale.getDefault(), type.getClassLoader())
                    .getString(key);
        } catch (final MissingResourceException e) {
            pattern = key;
        }
        return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, Locale.ROOT).format(args);
    }

    private static boolean forwardEntry(final Record source, final Record.Builder builder, final String sourceColumn,
            final Schema.Entry entry) {
        final Schema.Entry sourceEntry = source.getSchema().getEntry(sourceColumn);
        if (sourceEntry == null) {
            return false;
        }
        builder.with(entry, source.get(Object.class, sourceColumn));
        return true;
    }

    /** An in-memory cache whose entries expire after the given time. */
    static final class Cache implements LocalCache {

        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public <T> T computeIfAbsent(final Class<T> expectedClass, final String key, final long timeoutMs, final Supplier<T> value) {
            final long now = System.currentTimeMillis();
            final Object[] entry = values.compute(key,
                    (k, old) -> old != null && (timeoutMs <= 0 || (long) old[1] > now) ? old
                            : new Object[] { value.get(), timeoutMs <= 0 ? Long.MAX_VALUE : now + timeoutMs });
            return expectedClass.cast(entry[0]);
        }

        @Override
        public <T> T computeIfAbsent(final Class<T> expectedClass, final String key, final Supplier<T> value) {
            return computeIfAbsent(expectedClass, key, 0, value);
        }

        @Override
        public void evict(final String key) {
            final Object[] entry = values.get(key);
            if (entry != null) {
                release(key, entry);
            }
        }

        /** As the method without predicate; on expiry or eviction the predicate decides whether the entry goes. */
        @Override
        public <T> T computeIfAbsent(final Class<T> expectedClass, final String key, final Predicate<Element> toRemove,
                final long timeoutMs, final Supplier<T> value) {
            final Object[] old = values.get(key);
            if (old != null && (long) old[1] <= System.currentTimeMillis()) {
                release(key, old);
            }
            final Object[] entry = values.computeIfAbsent(key,
                    k -> new Object[] { value.get(), timeoutMs <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs, toRemove });
            return expectedClass.cast(entry[0]);
        }

        /** Removes the entry unless its predicate (if any) keeps it. */
        @SuppressWarnings("unchecked")
        private void release(final String key, final Object[] entry) {
            final Predicate<Element> toRemove = entry.length > 2 ? (Predicate<Element>) entry[2] : null;
            if (toRemove == null || toRemove.test(new Element() {

                @Override
                public <T> T getValue() {
                    return (T) entry[0];
                }

                @Override
                public long getEndOfValidity() {
                    return (long) entry[1];
                }
            })) {
                values.remove(key, entry);
            }
        }
    }
}
