/*
 * Holds the dictionary settings shown under the Advanced layout: a credential token and a
 * dictionary version. Both are serializable so they can travel with the component configuration.
 * Lombok generates chained setters that return this object.
 */
package org.talend.components.dataprep.datastore.dictionary;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@Accessors(chain = true)
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row({ "personalTokenAccess" }),
        @GridLayout.Row({ "dictionaryVersion" })
})
@Documentation("Dictionary config.")
public class DictionaryConfig implements Serializable {

    private static final long serialVersionUID = -3699132838038629188L;

    // Shown only when the enclosing store's authType is anything other than PAT; with PAT, the
    // processor takes the token from the PAT authentication instead of this field.
    @Option
    @ActiveIf(target = "../../authType", value = "PAT", negate = true)
    @Documentation("AWS Personal Token Access.")
    @Credential
    private String personalTokenAccess;

    // Suggestions come from action_dictionaryLastVersion, which is given the parent store's
    // endpoint and authentication fields plus this token; zero is the default.
    @Suggestable(value = "action_dictionaryLastVersion", parameters = { "../../endpoint", "../../endpointURL",
            "personalTokenAccess", "../../patAuthentication", "../../authType" })
    @Option
    @Documentation("Dictionary version.")
    @DefaultValue("0")
    private Long dictionaryVersion = 0L;

}
