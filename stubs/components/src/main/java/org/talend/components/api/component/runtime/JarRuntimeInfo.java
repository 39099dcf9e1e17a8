// Stand-in for the maker's JarRuntimeInfo: the runtime's artifact URL, dependencies file and class. Here the
// runtime classes are on the class path, so only the class name is used.
package org.talend.components.api.component.runtime;

import org.talend.daikon.runtime.RuntimeInfo;

public class JarRuntimeInfo implements RuntimeInfo {

    private final String jarUrl;

    private final String depTxtPath;

    private final String runtimeClassName;

    public JarRuntimeInfo(final String jarUrl, final String depTxtPath, final String runtimeClassName) {
        this.jarUrl = jarUrl;
        this.depTxtPath = depTxtPath;
        this.runtimeClassName = runtimeClassName;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public String getDepTxtPath() {
        return depTxtPath;
    }

    @Override
    public String getRuntimeClassName() {
        return runtimeClassName;
    }
}
