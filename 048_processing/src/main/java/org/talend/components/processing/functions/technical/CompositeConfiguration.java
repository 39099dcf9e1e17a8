/*
 * Holds the settings of the Composite function as one option: a JSON text that describes all the
 * functions to apply.
 */
package org.talend.components.processing.functions.technical;

import lombok.Data;

import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString for the field.
 */
@Data
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the Composite function.")
public class CompositeConfiguration {

    /**
     * The JSON is kept as raw text, and this class never parses or checks it.
     */
    @Option
    @Documentation("JSON with the configuration of all functions to apply.")
    private String functions;

}
