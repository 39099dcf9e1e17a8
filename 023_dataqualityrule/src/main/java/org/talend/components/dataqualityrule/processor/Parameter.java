/*
 * JSON-mapped parameter of a rule, holding its name and type.
 */
package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Parameter implements Serializable {
    /**
     * Read from the JSON key parameter; the class annotation makes unknown keys be skipped.
     */
    @JsonProperty("parameter")
    String parameterName;
    String type;
}
