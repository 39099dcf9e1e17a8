package org.talend.components.sap.catalog;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** A service group (API group) of the V4 catalog, with its default system expanded. */
@Data
public class V4ApiGroup {

    /**
     * Used as the suggestion id of a group, such as "ZDEMO_GRP" in the tests.
     */
    @JsonProperty("GroupId")
    private String id;

    @JsonProperty("Description")
    private String description;

    @JsonProperty("DefaultSystem")
    private V4DefaultSystem defaultSystem;
}
