package org.talend.components.sap.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/** Search of the V2 catalog's services; "*" at either end of a text value is a wildcard. */
@Data
public class ServiceSearchCriteria implements Serializable {

    @Option
    @Documentation("Author.")
    private String author;

    @Option
    @Documentation("Service id.")
    private String id;

    @Option
    @Documentation("Description.")
    private String description;

    @Option
    @Documentation("Service type.")
    private String type;

    /**
     * Integer, so an unset version stays null instead of 0; the tests' "3" excludes the version 1
     * service.
     */
    @Option
    @Documentation("Technical service version.")
    private Integer version;
}
