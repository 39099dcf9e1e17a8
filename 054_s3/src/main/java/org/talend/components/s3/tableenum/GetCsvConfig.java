package org.talend.components.s3.tableenum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetCsvConfig class represents the configuration for CSV input.
 * It includes options to define the CSV parameter and its associated value.
 * It is documented and annotated accordingly for integration with Talend components.
 */
@Documentation("Advanced CSV Configuration.")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetCsvConfig implements Serializable {

    /**
     * Advanced CSV configuration.
     */
    @Option
    @Documentation("CSV Parameter.")
    private GetCsvParameter csvParameter;

    /**
     * Value for CSV.
     */
    @Option
    @Documentation("Value.")
    private String value;
}
