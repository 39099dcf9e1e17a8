/*
 * JSON-mapped parameter lists for the if, then and else parts of a rule; unknown keys are ignored.
 */
package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleParameter implements Serializable {
    private List<Parameter> ifParameters;
    private List<Parameter> thenParameters;
    private List<Parameter> elseParameters;

}
