/*
 * Holds the source settings, a single dataset option, and is Serializable so the mapper and the
 * worker that keep it can be serialized; Lombok generates chained setters that return this.
 */
package org.talend.components.openai.source;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.openai.dataset.OpenAIDataset;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Version(2)
@Documentation("OpenAI Source Configuration.")
@Getter
@Setter
@Accessors(chain = true)
@GridLayout({
        // The dataset option is placed in both the basic and the advanced forms.
        @GridLayout.Row({ "dataset" }),
})
@GridLayout(names = GridLayout.FormType.ADVANCED, value = {
        @GridLayout.Row({ "dataset" }),
})
public class OpenAISourceConfiguration implements Serializable {

    @Option
    @Documentation("OpenAI dataset.")
    private OpenAIDataset dataset;
}
