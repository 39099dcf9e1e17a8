// Stand-in for the maker's semantic library enum of built-in categories (the constants the code uses).
package org.talend.dataquality.semantic.classifier;

public enum SemanticCategoryEnum {
    DATE
}
