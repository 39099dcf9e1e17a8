// Stand-in for the maker's Property: a named, typed value of a settings group, with possible values and a
// required flag. The stored value is the value as saved (the studio may store an expression); here both are one.
package org.talend.daikon.properties.property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Property<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String type;

    private Object value;

    private boolean required;

    private List<?> possibleValues = new ArrayList<>();

    public Property(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The value type's class name. */
    public String getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public T getValue() {
        return (T) value;
    }

    public Property<T> setValue(final T value) {
        this.value = value;
        return this;
    }

    public Object getStoredValue() {
        return value;
    }

    public void setStoredValue(final Object storedValue) {
        this.value = storedValue;
    }

    public Property<T> setRequired() {
        this.required = true;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public Property<T> setPossibleValues(final List<?> possibleValues) {
        this.possibleValues = possibleValues;
        return this;
    }

    public List<?> getPossibleValues() {
        return possibleValues;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
