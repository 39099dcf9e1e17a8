// Stand-in for the maker's PropertyPathConnector: a named flow whose schema is the SchemaProperties at a path.
package org.talend.components.api.component;

import java.util.Objects;

/**
 * Pairs a connector name with the path of its schema settings; two connectors are equal when both
 * match.
 */
public class PropertyPathConnector {

    private final String name;

    private final String propertyPath;

    public PropertyPathConnector(final String name, final String propertyPath) {
        this.name = name;
        this.propertyPath = propertyPath;
    }

    public String getName() {
        return name;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof PropertyPathConnector && name.equals(((PropertyPathConnector) o).name)
                && Objects.equals(propertyPath, ((PropertyPathConnector) o).propertyPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, propertyPath);
    }

    @Override
    public String toString() {
        return name + ":" + propertyPath;
    }
}
