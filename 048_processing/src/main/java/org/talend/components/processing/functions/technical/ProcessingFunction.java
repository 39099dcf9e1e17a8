package org.talend.components.processing.functions.technical;

import java.io.Serializable;

import javax.json.JsonObject;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.talend.components.processing.functions.GenericFunction;

/**
 * A function class found by the loader. Building an instance from JSON properties belongs to the
 * Composite runner, which is not in the build yet.
 */
@Getter
@RequiredArgsConstructor
public class ProcessingFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FKey key;

    private final Class<? extends GenericFunction> functionClass;

    private final transient ServiceLoader serviceLoader;

    public GenericFunction newInstance(final JsonObject properties) {
        throw new UnsupportedOperationException("Building " + key + " from JSON properties is not available yet");
    }
}
