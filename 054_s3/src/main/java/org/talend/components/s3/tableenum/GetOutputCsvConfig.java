package org.talend.components.s3.tableenum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetOutputCsvConfig class represents the configuration for CSV output.
 * It includes options to define the CSV parameter and its associated value.
 * This class is used to customize the behavior of CSV output based on user-provided configuration.
 */
@Documentation("Output CSV Configuration.")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GetOutputCsvConfig implements Serializable {

    /**
     * Advanced CSV output configuration.
     */
    @Option
    @Documentation("CSV Parameter.")
    private GetOutputCsvConfigItem csvParameter;

    /**
     * Value for CSV output.
     */
    @Option
    @Documentation("Value.")
    private String value;
}
