// Stand-in for the maker's semantic library type Index: a searchable set of dictionary values of semantic categories.
package org.talend.dataquality.semantic.index;

public interface Index {
}
