// Stand-in for the maker's data-masking enum FunctionType (the masking functions the code names).
package org.talend.dataquality.datamasking;

public enum FunctionType {
    NUMERIC_VARIANCE,
    GENERATE_BETWEEN_NUMERIC,
    BETWEEN_INDEXES_KEEP,
    GENERATE_FROM_PATTERN,
    BETWEEN_INDEXES_REMOVE,
    REPLACE_ALL,
    REPLACE_NUMERIC,
    REPLACE_CHARACTERS,
    BETWEEN_INDEXES_REPLACE,
    REPLACE_FIRST_CHARS,
    REPLACE_LAST_CHARS,
    KEEP_FIRST_AND_GENERATE,
    KEEP_LAST_AND_GENERATE,
    DATE_VARIANCE,
    KEEP_YEAR
}
