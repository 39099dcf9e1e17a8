package org.talend.components.json.validator;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * One column mapping: the input column holding JSON text (key) and the URI or path of the JSON schema it is
 * validated against (value).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@GridLayout({ @GridLayout.Row({ "key", "value" }) })
@Documentation("Column to schema mapping.")
public class Param implements Serializable {

    // Serialized with the component configuration.
    private static final long serialVersionUID = 1L;

    @Option
    @Documentation("Input column holding the JSON text.")
    private String key;

    // Either a plain file path or a URI such as "file:..."; the tests use both forms.
    @Option
    @Documentation("URI or file path of the JSON schema.")
    private String value;
}
