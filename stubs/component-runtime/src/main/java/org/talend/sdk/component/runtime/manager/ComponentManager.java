// Stand-in for the component framework's ComponentManager: only its Customizer SPI, which the host loads with
// ServiceLoader.
package org.talend.sdk.component.runtime.manager;

import java.util.stream.Stream;

public class ComponentManager {

    public interface Customizer {

        /** Classes and packages (ending with a dot) that component containers share with the host. */
        Stream<String> containerClassesAndPackages();
    }
}
