/*
 * Holds one semantic type record read from JSON. Lombok supplies getters and setters, and JSON
 * properties with no matching field are skipped instead of failing deserialization.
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
public class SemanticBean implements Serializable {

    private String id;

    private String label;

    private String type;

    private String description;

    private boolean useForValidation;

    private boolean activated;

    private List<String> semanticTypesIds;

    /**
     * Its type also implements Serializable, matching this class.
     */
    private SemanticConfig config;
}
