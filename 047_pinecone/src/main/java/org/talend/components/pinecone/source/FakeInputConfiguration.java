/*
 * Holds the settings for the Pinecone placeholder input: a single dataset option, with chained
 * setters so a call like setDataset returns the configuration itself.
 */
package org.talend.components.pinecone.source;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Both the main and the advanced form show the same single row holding only the dataset.
 */
@Getter
@Setter
@Version
@GridLayouts({ @GridLayout(value = { @GridLayout.Row({ "dataset" }) }), @GridLayout(names = GridLayout.FormType.ADVANCED, value = {
        @GridLayout.Row({ "dataset" }) }) })
@Documentation("Fake input configuration.")
@Accessors(chain = true)
public class FakeInputConfiguration implements Serializable {

    @Option
    @Documentation("Pinecone dataset.")
    private PineconeDataset dataset;
}
