/*
 * Jackson reads the rules download body into this type, keeping its data list and skipping any
 * other property.
 */
package org.talend.components.dataqualityrule.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of the rules download: {"data": [...]}.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rules implements Serializable {
    /**
     * Stays null until set or read from a body that has data.
     */
    private List<RuleBean> data;
}
