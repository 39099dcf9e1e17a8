// Stand-in for the maker's ComponentProperties: the settings of a component (or a part of them).
package org.talend.components.api.properties;

import org.talend.daikon.properties.Properties;

public interface ComponentProperties extends Properties {
}
