package org.talend.components.sap.catalog;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/** A service of the V4 catalog; its URL is relative to the root URL (it may end in a query string). */
@Data
public class V4Service {

    @JsonProperty("ServiceUrl")
    private String url;

    @JsonProperty("ServiceId")
    private String id;

    @JsonProperty("Description")
    private String description;

    /**
     * Text here, while V2's TechnicalServiceVersion is an Integer; keep the two types apart.
     */
    @JsonProperty("ServiceVersion")
    private String version;

    @JsonProperty("ServiceType")
    private String type;
}
