package org.talend.components.processing.functions.technical;

import java.io.Serializable;

/**
 * Services handed to functions built by name (the Composite runner), e.g. the ProducerFinder of Join.
 */
public interface ServiceLoader extends Serializable {

    /** The service of this type, or null when none is given. */
    <T> T lookup(Class<T> serviceType);
}
