// Stand-in for the maker's ComponentPropertiesImpl.
package org.talend.components.api.properties;

import org.talend.daikon.properties.PropertiesImpl;

/**
 * Only passes its name to PropertiesImpl.
 */
public class ComponentPropertiesImpl extends PropertiesImpl implements ComponentProperties {

    private static final long serialVersionUID = 1L;

    public ComponentPropertiesImpl(final String name) {
        super(name);
    }
}
