/*
 * Holds the settings nested inside a SemanticBean: a value list, validation criteria and pattern,
 * and child entries. JSON properties with no matching field are ignored.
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
public class SemanticConfig implements Serializable {

    private List<String> values;

    private String validationCriteria;

    private String validationPattern;

    private List<String> children;

}
