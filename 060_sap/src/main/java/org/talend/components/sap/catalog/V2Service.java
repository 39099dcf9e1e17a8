package org.talend.components.sap.catalog;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** A service of the V2 catalog (ServiceCollection); its URL is absolute. */
@Data
public class V2Service {

    @JsonProperty("ServiceUrl")
    private String url;

    @JsonProperty("ID")
    private String id;

    @JsonProperty("Description")
    private String description;

    /**
     * Integer, so an absent version stays null; ServiceSearchCriteria.version is compared against
     * it.
     */
    @JsonProperty("TechnicalServiceVersion")
    private Integer version;

    @JsonProperty("ServiceType")
    private String type;
}
