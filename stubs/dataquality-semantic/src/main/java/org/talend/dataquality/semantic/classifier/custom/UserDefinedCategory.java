// Stand-in for the maker's semantic library type UserDefinedCategory: a user-defined semantic category with a validator.
package org.talend.dataquality.semantic.classifier.custom;

import java.io.Serializable;

import org.talend.dataquality.semantic.model.MainCategory;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserDefinedCategory implements Serializable {

    private String id;

    private final String name;

    private final String description;

    private MainCategory mainCategory;

    private UserDefinedRegexValidator validator;

    public UserDefinedCategory(final String name, final String description) {
        this.name = name;
        this.description = description;
    }
}
