package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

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
    // Semantic types the rule's conditions refer to.
    private List<String> semanticTypesIds;
    // Whether record values are converted to the types of their schema before evaluation.
    private boolean needConvertType;

    /**
     * display name of the rule as "name(id)", or "NaN" when either is missing
     */
    public String showName () {
        if (name == null || id == null) {return "NaN";}
        return name + "(" + id + ")";
    }

    /**
     * label offered for the rule: its display name, which keeps the ID for rules sharing a name
     */
    public String getNameWithSupportCase() {
        return showName();
    }
}
