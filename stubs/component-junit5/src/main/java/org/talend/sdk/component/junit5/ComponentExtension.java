// Stand-in for the component framework's JUnit 5 support: sets each test instance's @Service fields through the host.
package org.talend.sdk.component.junit5;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestInstancePostProcessor;
import org.talend.sdk.component.runtime.host.Host;

public class ComponentExtension implements TestInstancePostProcessor {

    @Override
    public void postProcessTestInstance(final Object testInstance, final ExtensionContext context) {
        // Ignores the @WithComponents package, which the framework's extension deploys.
        Host.injectServices(testInstance);
    }
}
