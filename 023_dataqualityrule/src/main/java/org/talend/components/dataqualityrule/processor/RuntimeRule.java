package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Matcher;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuntimeRule implements Serializable {
    String ifCondition;
    String thenCondition;
    String elseCondition;

    public String getIfConditionAsCEL (Map<String, String> mappingMap) {
        return convert2CelStr(ifCondition, mappingMap);
    }

    public String getThenConditionAsCEL (Map<String, String> mappingMap) {
        return convert2CelStr(thenCondition, mappingMap);
    }

    public String getElseConditionAsCEL (Map<String, String> mappingMap) {
        return convert2CelStr(elseCondition, mappingMap);
    }

    // replaces every rule variable in the condition with its mapped column
    private String convert2CelStr(String condition, Map<String, String> mappingMap) {
        // A missing condition stays null instead of failing.
        if (condition == null) {return condition;}
        for (Map.Entry<String, String> entry : mappingMap.entrySet()) {
            // replaceAll reads each key as a regular expression; the column name is inserted as
            // it is. Entries are applied in map order, so text inserted by one entry can be
            // replaced by a later one.
            condition = condition.replaceAll(entry.getKey(), Matcher.quoteReplacement(entry.getValue()));
        }
        return condition;
    }
}
