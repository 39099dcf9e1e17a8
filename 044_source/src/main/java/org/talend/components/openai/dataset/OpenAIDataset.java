package org.talend.components.openai.dataset;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.type.DataSet;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The dataset of the OpenAI source. The source reads none of its settings, so it holds none.
 */
@Getter
@Setter
@Accessors(chain = true)
@DataSet("OpenAIDataset")
@Documentation("OpenAI dataset.")
public class OpenAIDataset implements Serializable {
}
