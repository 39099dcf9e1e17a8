// Stand-in for the maker's SerializeSetVersion: a settings group whose saved form carries a version number.
package org.talend.daikon.serialize.migration;

public interface SerializeSetVersion {

    int getVersionNumber();
}
