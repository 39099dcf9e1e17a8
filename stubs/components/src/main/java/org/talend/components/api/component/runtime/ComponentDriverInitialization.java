// Stand-in for the maker's ComponentDriverInitialization: a runtime whose work runs once at the driver.
package org.talend.components.api.component.runtime;

import org.talend.components.api.container.RuntimeContainer;
import org.talend.components.api.properties.ComponentProperties;

public interface ComponentDriverInitialization<T extends ComponentProperties> {

    void runAtDriver(RuntimeContainer container);
}
