// Stand-in for the maker's semantic library type UserDefinedClassifier: the user-defined (regex) categories, by id.
package org.talend.dataquality.semantic.classifier.custom;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class UserDefinedClassifier implements Serializable {

    private final Map<String, UserDefinedCategory> categories = new LinkedHashMap<>();

    public void addSubCategory(final UserDefinedCategory category) {
        categories.put(category.getId(), category);
    }
}
