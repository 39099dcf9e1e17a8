/*
 * Holds dictionary values in memory by category id; adding an id again replaces its list, which is
 * stored as an unmodifiable list, and a null list is stored as an empty one.
 */
package com.caltenor.rules.semantic.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.dataquality.semantic.index.Index;

/**
 * In-memory index of dictionary semantic types: category id -> its values.
 */
public class SemanticIndex implements Index {

    private final Map<String, List<String>> categoryValues = new HashMap<>();

    public void addCategoryDataMapping(String categoryId, List<String> values) {
        categoryValues.put(categoryId, values == null ? List.of() : List.copyOf(values));
    }
}
