/*
 * Functional interface taking three arguments and returning nothing.
 */
package org.talend.components.common.dq.processors.validation;

@FunctionalInterface
public interface TriConsumer<T, U, V> {

    void accept(T t, U u, V v);
}
