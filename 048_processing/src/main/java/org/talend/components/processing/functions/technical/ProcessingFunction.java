/*
 * Creates function instances by reflection. newInstance picks the public constructor with the most
 * parameters and fills each parameter through argument: with the service loader itself, with a
 * service looked up by interface type, or with the configuration bound from JSON by a Johnzon
 * mapper. If the constructor throws a runtime exception, that exception is rethrown as is; any
 * other construction failure becomes a TechnicalException.
 */
package org.talend.components.processing.functions.technical;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Comparator;

import javax.json.JsonObject;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.johnzon.mapper.Mapper;
import org.apache.johnzon.mapper.MapperBuilder;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.exceptions.TechnicalException;
import org.talend.components.processing.functions.GenericFunction;

/**
 * A function class found by the loader, built from JSON properties ({"configuration":{...}}): the
 * constructor's configuration parameter is bound from the "configuration" object (field names, enums by
 * name, converters of the fields), its interface parameters are services of the service loader.
 */
@Getter
@RequiredArgsConstructor
public class ProcessingFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field access mode binds JSON keys straight to fields, with no setters needed.
     */
    private static final Mapper MAPPER = new MapperBuilder().setAccessModeName("field").build();

    private final FKey key;

    private final Class<? extends GenericFunction> functionClass;

    /**
     * Transient, so a deserialized copy has a null loader and then finds no interface services.
     */
    private final transient ServiceLoader serviceLoader;

    public GenericFunction newInstance(final JsonObject properties) {
        // The widest public constructor wins; a class with no public constructor fails here with a
        // TechnicalException.
        final Constructor<?> constructor = Arrays.stream(functionClass.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new TechnicalException(functionClass.getName() + " has no public constructor"));
        final Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> argument(type, properties)).toArray();
        try {
            return functionClass.cast(constructor.newInstance(args));
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own runtime exception, such as a BadConfigurationException
            // from its checks, so callers see it unchanged.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new TechnicalException("Can't create " + key, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new TechnicalException("Can't create " + key, e);
        }
    }

    private Object argument(final Class<?> type, final JsonObject properties) {
        // A parameter typed ServiceLoader, or a supertype of it, gets the loader itself; a null
        // loader never matches this test.
        if (type.isInstance(serviceLoader)) {
            return serviceLoader;
        }
        if (type.isInterface()) {
            final Object service = serviceLoader == null ? null : serviceLoader.lookup(type);
            BadConfigurationException.assertNotNull(service, "No service %s for function %s", type.getName(), key);
            return service;
        }
        // Properties that wrap a "configuration" object are unwrapped; properties without that key
        // are bound as the configuration themselves.
        final JsonObject configuration = properties == null ? null
                : properties.containsKey("configuration") ? properties.getJsonObject("configuration") : properties;
        // With no properties the type is bound from an empty JSON object.
        return MAPPER.readObject(configuration == null ? "{}" : configuration.toString(), type);
    }
}
