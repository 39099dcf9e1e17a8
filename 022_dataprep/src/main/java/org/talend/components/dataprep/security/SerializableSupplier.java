package org.talend.components.dataprep.security;

import java.io.Serializable;

/**
 * This interface allows of supplier instances to be serializable.
 *
 * @param <T> Type of the value returned by {@link #get()}
 */
@FunctionalInterface
public interface SerializableSupplier<T> extends Serializable {

    /**
     * Get a result.
     *
     * @return a result
     */
    T get();
}
