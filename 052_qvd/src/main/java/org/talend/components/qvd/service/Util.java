/*
 * Runs a task with the current thread's context class loader switched to a given loader, restoring
 * the previous loader in a finally block even when the task throws. The exception type parameter
 * lets a task's checked exception reach the caller unchanged. Of the two overloads, one runs a
 * task that returns nothing and the other returns the task's result.
 */
package org.talend.components.qvd.service;

public class Util {

    public interface RunnableEx<E extends Exception> {
        void run() throws E;
    }

    public interface CallableEx<T, E extends Exception> {
        T call() throws E;
    }

    public static <E extends Exception> void invokeInLoader(final RunnableEx<E> runnableEx, final ClassLoader loader)
            throws E {
        final Thread thread = Thread.currentThread();
        final ClassLoader oldLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            runnableEx.run();
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

    public static <T, E extends Exception> T invokeInLoader(final CallableEx<T, E> callableEx,
            final ClassLoader loader) throws E {
        final Thread thread = Thread.currentThread();
        final ClassLoader oldLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return callableEx.call();
        } finally {
            thread.setContextClassLoader(oldLoader);
        }
    }

}
