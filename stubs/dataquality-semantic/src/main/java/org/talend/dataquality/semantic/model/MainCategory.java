// Stand-in for the maker's semantic library type MainCategory: the broad kind of values a category holds.
package org.talend.dataquality.semantic.model;

public enum MainCategory {
    /**
     * Only one value here; the real enum has several others.
     */
    AlphaNumeric
}
