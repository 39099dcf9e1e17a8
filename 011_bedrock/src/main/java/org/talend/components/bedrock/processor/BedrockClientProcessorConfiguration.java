/*
 * Holds the serializable settings for the Bedrock processor, and Lombok @Data generates the
 * getters. Converse and InvokeModel read the dataset's model id through these getters, and
 * InvokeModel also reads the selector. The basic form lays out the dataset, prompt and selector.
 * The advanced form repeats the dataset and adds the key/value toggle and its list.
 */
package org.talend.components.bedrock.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.bedrock.dataset.BedrockDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.TextArea;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@GridLayouts({
        @GridLayout({
                @GridLayout.Row("dataset"), @GridLayout.Row("requestBody"),
                @GridLayout.Row("selector")
        }),
        @GridLayout(names = GridLayout.FormType.ADVANCED,
                value = {@GridLayout.Row("dataset"), @GridLayout.Row("outputKeyValuePairs"),
                        @GridLayout.Row("keyValuePairs")})})
@Documentation("TODO fill the documentation for this configuration")
public class BedrockClientProcessorConfiguration implements Serializable {

    @Option
    @Documentation("Bedrock Dataset.")
    private BedrockDataset dataset;

    @Option
    @Documentation("Prompt text.")
    @TextArea
    private String requestBody;

    // InvokeModel treats this as a JSON Pointer into the response body. If it is empty or exactly
    // "/", the whole body is returned unchanged.
    @Option
    @Documentation("Extract a sub-part of the response.")
    private String selector;

    // The UI default and the field initializer agree, so an unset option and a fresh instance both
    // start as false.
    @Option
    @Documentation("Create key/value pairs to help the creation of a kind of context that will be used in HTTP calls.")
    @DefaultValue("false")
    private boolean outputKeyValuePairs = false;

    // This list is shown only when outputKeyValuePairs is true. Its initializer keeps it non-null
    // and empty when nothing is configured.
    @Option
    @Documentation("New entries to add in the context.")
    @ActiveIfs({@ActiveIf(target = "outputKeyValuePairs", value = "true")})
    private List<Param> keyValuePairs = new ArrayList<>();
}
