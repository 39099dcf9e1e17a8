package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleBean implements Serializable {
    private String id;
    private String name;
    private boolean enable;
    private RuleParameter parameters;
    private RuntimeRule runtimeRule;

    /**
     * display name of the rule as "name(id)", or "NaN" when either is missing
     */
    public String showName () {
        if (name == null || id == null) {return "NaN";}
        return name + "(" + id + ")";
    }
}
