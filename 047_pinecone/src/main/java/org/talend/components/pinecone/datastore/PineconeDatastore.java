/*
 * Holds the Pinecone connection settings, which consist only of the API key. The dataset's
 * endpoint and namespace suggestions and PineconeClient's Api-Key header all read this key.
 * Checkable links the connection to the ACTION_HEALTH_CHECK action.
 */
package org.talend.components.pinecone.datastore;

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
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Version // default version is 1, if some configuration changes happen between 2 versions you can add a migrationHandler
@Getter
@Setter
@Accessors(chain = true)
@DataStore("PineconeDatastore")
@GridLayout(@GridLayout.Row({"apiKey"}))
@Checkable("ACTION_HEALTH_CHECK")
@Documentation("TODO fill the documentation for this configuration.")
public class PineconeDatastore implements Serializable {

    // Required and marked as a credential, so the form handles it as a secret field.
    @Option
    @Documentation("Pinecone API key.")
    @Required
    @Credential
    private String apiKey;
}
