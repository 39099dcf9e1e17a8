package org.talend.components.sap.catalog;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** Answer of the V2 catalog to a ServiceCollection query: {"d":{"results":[service...]}}. */
@Data
public class V2ServiceResponse {

    /**
     * Null if the answer has no "d" node; results is likewise null without "results".
     */
    @JsonProperty("d")
    private Results data;

    /** The "d" node. */
    @Data
    public static class Results {

        @JsonProperty("results")
        private List<V2Service> results;
    }
}
