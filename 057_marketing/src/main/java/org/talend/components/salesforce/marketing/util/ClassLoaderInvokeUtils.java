package org.talend.components.salesforce.marketing.util;

import java.util.concurrent.Callable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.exception.ComponentException;

/**
 * Runs code with a given context class loader and puts the previous one back. Unchecked exceptions pass as they
 * are; checked ones are wrapped in a ComponentException.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ClassLoaderInvokeUtils {

    @FunctionalInterface
    public interface CheckedRunnable {

        void run() throws Exception;
    }

    public static <T> T invokeInLoader(final Callable<T> callable, final ClassLoader loader) {
        final Thread thread = Thread.currentThread();
        // Saved before switching so the finally block can put it back even when the call throws.
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return callable.call();
        } catch (final RuntimeException e) {
            // Unchecked exceptions are rethrown as they are so callers keep their type; only
            // checked ones are wrapped below.
            throw e;
        } catch (final Exception e) {
            throw new ComponentException(e.getMessage(), e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    public static void runInLoader(final CheckedRunnable runnable, final ClassLoader loader) {
        invokeInLoader(() -> {
            runnable.run();
            // A runnable has no result; null just satisfies Callable.
            return null;
        }, loader);
    }
}
