package org.talend.components.sap.dataset;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/** Search of the V4 catalog's service groups; "*" at either end of a value is a wildcard. */
@Data
public class ApiGroupSearchCriteria implements Serializable {

    @Option
    @Documentation("Group id.")
    private String id;

    /**
     * A leading '*' matches by suffix: the tests' "*products" finds the group described as "Demo
     * products".
     */
    @Option
    @Documentation("Description.")
    private String description;
}
