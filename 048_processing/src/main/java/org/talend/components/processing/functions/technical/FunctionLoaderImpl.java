/*
 * Discovers function classes named in descriptor resources on the class path and wraps each one as
 * a ProcessingFunction. find resolves a class loader and reads every copy of the descriptor that
 * loader can see. It loads each listed class without initializing it and keeps those assignable to
 * GenericFunction. It then applies the package filter, drops abstract types, and builds each
 * function from an FKey and the shared serviceLoader. Unreadable descriptors and unloadable or
 * wrong-typed classes are logged and skipped instead of failing the whole lookup.
 */
package org.talend.components.processing.functions.technical;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.processing.functions.GenericFunction;

@RequiredArgsConstructor
@Slf4j
public class FunctionLoaderImpl implements FunctionLoader {

    /**
     * The path ends with the fully qualified GenericFunction name, and each jar on the class path
     * can supply its own copy.
     */
    static final String GENERIC_FUNCTION_RESOURCE =
            "META-INF/functions/" + GenericFunction.class.getName();

    private final ServiceLoader serviceLoader;

    @Override
    public Iterable<ProcessingFunction> find(String packageName) {
        ClassLoader classLoader = resolveClassLoader();
        Set<Class<? extends GenericFunction>> classes = loadDeclaredFunctions(classLoader);
        // A null package accepts every class. Otherwise a trailing dot is added, so "org.a"
        // matches "org.a.F" and "org.a.sub.F" but not "org.ab.F".
        return classes.stream()
                      .filter(clazz -> packageName == null || clazz.getName().startsWith(packageName + "."))
                      .filter(this::isProcessingFunction)
                      .map(this::buildFunction)
                      .collect(Collectors.toList());
    }

    private ClassLoader resolveClassLoader() {
        // The context loader comes first so that functions visible to the calling code are found.
        // The defining loader of GenericFunction is used only when the thread has no context
        // loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = GenericFunction.class.getClassLoader();
        }
        return cl;
    }

    private Set<Class<? extends GenericFunction>> loadDeclaredFunctions(final ClassLoader classLoader) {
        // The LinkedHashSet keeps discovery order and drops a class that is listed twice or in
        // several descriptors.
        Set<Class<? extends GenericFunction>> result = new LinkedHashSet<>();
        List<URL> resources = listResources(classLoader);
        if (resources.isEmpty()) {
            log.warn("No processing function descriptor found at '{}' using ClassLoader {}",
                    GENERIC_FUNCTION_RESOURCE, classLoader);
            return result;
        }
        for (URL url : resources) {
            for (String fqcn : readClassNames(url)) {
                try {
                    // Passing false skips static initializers, so discovery alone does not run any
                    // function code.
                    Class<?> raw = Class.forName(fqcn, false, classLoader);
                    if (!GenericFunction.class.isAssignableFrom(raw)) {
                        log.warn("Class '{}' declared in {} does not implement {}, ignoring.",
                                fqcn, url, GenericFunction.class.getName());
                        continue;
                    }
                    // The isAssignableFrom check above guarantees that asSubclass cannot throw
                    // here.
                    result.add(raw.asSubclass(GenericFunction.class));
                } catch (ClassNotFoundException | LinkageError e) {
                    log.warn("Cannot load processing function '{}' declared in {}: {}",
                            fqcn, url, e.toString());
                }
            }
        }
        return result;
    }

    private List<URL> listResources(final ClassLoader classLoader) {
        try {
            // getResources returns every match on the loader's path, not only the first.
            Enumeration<URL> urls = classLoader.getResources(GENERIC_FUNCTION_RESOURCE);
            List<URL> list = new ArrayList<>();
            while (urls.hasMoreElements()) {
                list.add(urls.nextElement());
            }
            return list;
        } catch (IOException e) {
            log.error("Unable to enumerate processing function descriptors", e);
            // The empty list leads the caller to log its no-descriptor warning.
            return Collections.emptyList();
        }
    }

    // One class name per line; text after '#' is a comment, blank lines are skipped.
    private List<String> readClassNames(final URL url) {
        List<String> names = new ArrayList<>();
        try (InputStream in = url.openStream();
             BufferedReader reader =
                     new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // For example, "  com.x.F  # note" is cut at the hash and trimmed to "com.x.F",
                // while "# only" becomes empty and is skipped.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (!line.isEmpty()) {
                    names.add(line);
                }
            }
        } catch (IOException e) {
            // Names read before the failure are still returned.
            log.warn("Unable to read processing function descriptor {}: {}", url, e.toString());
        }
        return names;
    }

    private boolean isProcessingFunction(final Class<? extends GenericFunction> clazz) {
        // Interfaces also carry the abstract modifier, so they are excluded along with abstract
        // classes.
        return !Modifier.isAbstract(clazz.getModifiers());
    }

    private ProcessingFunction buildFunction(final Class<? extends GenericFunction> functionClass) {
        FKey key = FKey.build(functionClass);
        return new ProcessingFunction(key, functionClass, serviceLoader);
    }
}
