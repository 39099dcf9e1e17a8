// Stand-in for the component framework's Resolver: only the members the connectors call.
package org.talend.sdk.component.api.service.dependency;

import java.util.Collection;

/** Resolves artifact references (e.g. Maven coordinates) to a class loader. */
public interface Resolver {

    ClassLoaderDescriptor mapDescriptorToClassLoader(Collection<String> descriptors);

    interface ClassLoaderDescriptor extends AutoCloseable {

        ClassLoader asClassLoader();

        /** The references that could be resolved. */
        Collection<String> resolvedDependencies();
    }
}
