// Stand-in for the maker's PostDeserializeSetup: handed to migrations after stored settings are read.
package org.talend.daikon.serialize;

public interface PostDeserializeSetup {
}
