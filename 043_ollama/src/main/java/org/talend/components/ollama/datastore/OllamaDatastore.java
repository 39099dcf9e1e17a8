/*
 * Connection settings for an Ollama server, which here are only its base URL. The class-level
 * HEALTH_CHECK action lets the form test the host, and the processor passes this object to the
 * service's validateConnection at startup.
 */
package org.talend.components.ollama.datastore;

import static org.talend.components.ollama.common.OllamaConstants.DEFAULT_OLLAMA_HOST;
import static org.talend.components.ollama.common.OllamaConstants.HEALTH_CHECK;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Checkable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.type.DataStore;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@Version(1)
@DataStore("OllamaDatastore")
@GridLayout(@GridLayout.Row({ "host" }))
@Checkable(HEALTH_CHECK)
@Documentation("Ollama datastore.")
@Accessors(chain = true)
public class OllamaDatastore implements Serializable {

    // Used as the chat model's base URL; defaults to a local server on port 11434.
    @Option
    @Required
    @Documentation("URL base of the request.")
    private String host = DEFAULT_OLLAMA_HOST;
}
