package org.talend.components.bedrock.processor;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One entry of the key/value output: the key names the field, the value is a text whose placeholders
 * ({.input.path}, {.response.path}) are filled in from the input record and the model's answer.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@GridLayout({ @GridLayout.Row({ "key", "value" }) })
public class Param implements Serializable {

    // Becomes a field name of the output record. Its field is a nullable string.
    @Option
    @Documentation("Key.")
    private String key;

    // Literal text around placeholders is kept. A value that is a single placeholder finding
    // nothing gives null.
    @Option
    @Documentation("Value.")
    private String value;
}
