// Stand-in for the maker's StringProperty: a Property of String.
package org.talend.daikon.properties.property;

public class StringProperty extends Property<String> {

    private static final long serialVersionUID = 1L;

    public StringProperty(final String name) {
        super(name, String.class.getName());
    }
}
