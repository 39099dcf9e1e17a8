// Stand-in for the maker's RuntimeInfo: where a component's runtime class is found.
package org.talend.daikon.runtime;

public interface RuntimeInfo {

    String getRuntimeClassName();
}
