/*
 * Immutable key of a function with Lombok value equality, so it can serve as a map key. build
 * fixes the plugin and family and takes the name from the class's simple name.
 */
package org.talend.components.processing.functions.technical;

import java.io.Serializable;

import lombok.Value;

import org.talend.components.processing.functions.GenericFunction;

/**
 * Identity of a function: plugin, family and name.
 */
@Value
public class FKey implements Serializable {

    private static final long serialVersionUID = 1L;

    String plugin;

    String family;

    String name;

    public static FKey build(final Class<? extends GenericFunction> functionClass) {
        return new FKey("processing", "ProcessingFunctions", functionClass.getSimpleName());
    }
}
