// Stand-in for the maker's EnumProperty: a Property of an enum type, whose constants are its possible values.
package org.talend.daikon.properties.property;

import java.util.Arrays;

public class EnumProperty<T extends Enum<T>> extends Property<T> {

    private static final long serialVersionUID = 1L;

    private final Class<T> enumType;

    public EnumProperty(final String name, final Class<T> enumType) {
        super(name, enumType.getName());
        this.enumType = enumType;
        setPossibleValues(Arrays.asList(enumType.getEnumConstants()));
    }

    public Class<T> getEnumType() {
        return enumType;
    }
}
