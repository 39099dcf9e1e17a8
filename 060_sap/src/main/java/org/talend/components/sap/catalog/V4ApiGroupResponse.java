package org.talend.components.sap.catalog;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** Answer of the V4 catalog to a ServiceGroups query: {"value":[group...]}. */
@Data
public class V4ApiGroupResponse {

    /**
     * OData V4 wraps a collection in "value"; this stays null if that node is absent.
     */
    @JsonProperty("value")
    private List<V4ApiGroup> value;
}
