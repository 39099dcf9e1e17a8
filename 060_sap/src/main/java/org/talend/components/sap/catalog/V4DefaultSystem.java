package org.talend.components.sap.catalog;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** The default system of a V4 service group, with its services expanded. */
@Data
public class V4DefaultSystem {

    /**
     * Null when the answer lacks "Services" for this system.
     */
    @JsonProperty("Services")
    private List<V4Service> services;
}
