package org.talend.components.processing.functions.technical;

import java.io.Serializable;

/**
 * Services handed to functions built by name (the Composite runner).
 */
public interface ServiceLoader extends Serializable {
}
