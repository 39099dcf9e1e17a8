/*
 * Describes the input used as the lookup source: the component family, the input name, the
 * configuration version, and the input's properties as JSON text. LookupDatasetConfiguration turns
 * these values into the arguments for a producer lookup.
 */
package org.talend.components.processing.functions.join;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({
        @GridLayout.Row({ "family", "name" }),
        @GridLayout.Row({ "version" }),
        @GridLayout.Row({ "propertiesJson" }) })
@Data
@Documentation("Dataset.")
@NoArgsConstructor
public class LookupConfiguration implements Serializable {

    private static final long serialVersionUID = 3995970648709378056L;

    @Option
    @Documentation(value = "Family name.", tooltip = true)
    private String family;

    @Option
    @Documentation(value = "Input name.", tooltip = true)
    private String name;

    // A null version is treated as 1 by LookupDatasetConfiguration.
    @Option
    @Documentation(value = "Version of configuration.", tooltip = true)
    private Integer version;

    // Flattened into a string map by JsonHelper before it is passed to the producer finder.
    @Option
    @Documentation(value = "Configuration in json format.", tooltip = true)
    private String propertiesJson;

}
