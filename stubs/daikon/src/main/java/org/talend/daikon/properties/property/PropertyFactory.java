// Stand-in for the maker's PropertyFactory: creates typed properties.
package org.talend.daikon.properties.property;

import java.util.List;

public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static Property<String> newString(final String name) {
        return new StringProperty(name);
    }

    public static Property<Boolean> newBoolean(final String name) {
        return new Property<>(name, Boolean.class.getName());
    }

    public static Property<Integer> newInteger(final String name) {
        return new Property<>(name, Integer.class.getName());
    }

    public static <T extends Enum<T>> Property<T> newEnum(final String name, final Class<T> type) {
        return new EnumProperty<>(name, type);
    }

    public static <T> Property<T> newProperty(final Class<T> type, final String name) {
        return new Property<>(name, type.getName());
    }

    /** A property holding a list (a table column); its values are written as a JSON array. */
    public static <T> Property<List<T>> newList(final String name) {
        return new Property<>(name, List.class.getName());
    }
}
