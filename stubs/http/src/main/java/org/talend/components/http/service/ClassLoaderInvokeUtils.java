// Stand-in for the maker's HTTP connector: runs a call with a given context class loader (libraries that look up
// their parts through the context loader find the component's classes), restoring the previous one after.
package org.talend.components.http.service;

import java.util.concurrent.Callable;

import org.talend.sdk.component.api.exception.ComponentException;

public final class ClassLoaderInvokeUtils {

    private ClassLoaderInvokeUtils() {
    }

    public static <T> T invokeInLoader(final Callable<T> callable, final ClassLoader loader) {
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return callable.call();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new ComponentException(e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
