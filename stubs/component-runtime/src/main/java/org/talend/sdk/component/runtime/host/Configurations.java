// Part of the host stand-in: builds a configuration object from flat option paths
// ("configuration.dataset.region=...", list items "configuration.params[0].key=...").
package org.talend.sdk.component.runtime.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;

final class Configurations {

    private Configurations() {
    }

    /** True for a class whose fields (or its parents' fields) carry {@code @Option}. */
    static boolean isConfiguration(final Class<?> type) {
        return !type.isInterface() && !type.isPrimitive() && options(type).findAny().isPresent();
    }

    static Stream<Field> options(final Class<?> type) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Option.class) && !Modifier.isStatic(f.getModifiers())) {
                    fields.add(f);
                }
            }
        }
        return fields.stream();
    }

    static String optionName(final Field field) {
        final String name = field.getAnnotation(Option.class).value();
        return name.isEmpty() ? field.getName() : name;
    }

    /** The value at a path, or null when no property lies at or under it (objects are created with their defaults). */
    static Object bind(final Type type, final String path, final Map<String, String> props) {
        final Class<?> raw = raw(type);
        final String value = props.get(path);
        if (isScalar(raw)) {
            return value == null ? null : scalar(raw, value);
        }
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            final Type itemType = raw.isArray() ? raw.getComponentType() : argument(type, 0);
            final TreeSet<Integer> indexes = new TreeSet<>();
            final String open = path + "[";
            props.keySet().stream().filter(k -> k.startsWith(open) && k.indexOf(']', open.length()) > 0)
                    .forEach(k -> indexes.add(Integer.parseInt(k.substring(open.length(), k.indexOf(']', open.length())))));
            if (indexes.isEmpty()) {
                return null;
            }
            final List<Object> items = new ArrayList<>();
            indexes.forEach(i -> items.add(bind(itemType, path + "[" + i + "]", props)));
            if (raw.isArray()) {
                final Object array = java.lang.reflect.Array.newInstance(raw.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    java.lang.reflect.Array.set(array, i, items.get(i));
                }
                return array;
            }
            return java.util.Set.class.isAssignableFrom(raw) ? new HashSet<>(items) : items;
        }
        if (Map.class.isAssignableFrom(raw)) {
            final Map<String, Object> map = new LinkedHashMap<>();
            final String prefix = path + ".";
            props.forEach((k, v) -> {
                if (k.startsWith(prefix)) {
                    map.put(k.substring(prefix.length()), scalar(raw(argument(type, 1)), v));
                }
            });
            return map.isEmpty() ? null : map;
        }
        final Object instance = newInstance(raw);
        options(raw).forEach(field -> {
            final Object fieldValue = bind(field.getGenericType(), path + "." + optionName(field), props);
            try {
                field.setAccessible(true);
                if (fieldValue != null) {
                    field.set(instance, fieldValue);
                } else if (field.isAnnotationPresent(DefaultValue.class) && field.get(instance) == null && isScalar(field.getType())) {
                    // an option with no value and no field default gets the default the form would have sent
                    field.set(instance, scalar(field.getType(), field.getAnnotation(DefaultValue.class).value()));
                }
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return instance;
    }

    static Object newInstance(final Class<?> raw) {
        try {
            final Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + raw.getName() + ": " + e, e);
        }
    }

    /** True for the types an option holds directly: scalars, lists, arrays and maps. */
    static boolean isValue(final Class<?> raw) {
        return isScalar(raw) || raw.isArray() || Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw);
    }

    private static boolean isScalar(final Class<?> raw) {
        return raw.isPrimitive() || raw == String.class || Number.class.isAssignableFrom(raw) || raw == Boolean.class
                || raw == Character.class || raw.isEnum() || raw == Object.class || raw == java.time.LocalDateTime.class;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object scalar(final Class<?> raw, final String value) {
        if (raw == String.class || raw == Object.class) {
            return value;
        }
        if (raw.isEnum()) {
            return value.isEmpty() ? null : Enum.valueOf((Class<Enum>) raw, value.trim());
        }
        final String v = value.trim();
        if (v.isEmpty()) {
            return null;
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(v);
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(v);
        }
        if (raw == double.class || raw == Double.class) {
            return Double.valueOf(v);
        }
        if (raw == float.class || raw == Float.class) {
            return Float.valueOf(v);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return Boolean.valueOf(v);
        }
        if (raw == short.class || raw == Short.class) {
            return Short.valueOf(v);
        }
        if (raw == byte.class || raw == Byte.class) {
            return Byte.valueOf(v);
        }
        if (raw == char.class || raw == Character.class) {
            return v.charAt(0);
        }
        if (raw == BigDecimal.class) {
            return new BigDecimal(v);
        }
        if (raw == java.time.LocalDateTime.class) {
            return java.time.LocalDateTime.parse(v);
        }
        throw new IllegalArgumentException("Unsupported option type " + raw.getName());
    }

    static Class<?> raw(final Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static Type argument(final Type type, final int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : String.class;
    }
}
