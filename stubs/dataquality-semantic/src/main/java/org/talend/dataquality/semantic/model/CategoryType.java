// Stand-in for the maker's semantic library type CategoryType: how a semantic category recognises values.
package org.talend.dataquality.semantic.model;

public enum CategoryType {
    REGEX,
    DICT,
    COMPOUND,
    KEYWORD,
    OTHER
}
