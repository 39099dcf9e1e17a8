// Stand-in for the maker's semantic library type UserDefinedRegexValidator: checks values against a user pattern.
package org.talend.dataquality.semantic.classifier.custom;

import java.io.Serializable;
import java.util.regex.Pattern;

public class UserDefinedRegexValidator implements Serializable {

    private Pattern pattern;

    public void setPatternString(final String patternString) {
        this.pattern = patternString == null ? null : Pattern.compile(patternString);
    }
}
