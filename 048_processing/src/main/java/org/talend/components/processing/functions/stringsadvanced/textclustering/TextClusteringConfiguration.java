/*
 * Holds the options for the TextClustering function. It extends FunctionConfiguration instead of
 * NewFieldConfiguration, so it offers no createNewField row, only the field list and a list of
 * Param entries.
 */
package org.talend.components.processing.functions.stringsadvanced.textclustering;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the TextClustering function.")
@GridLayout({
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("replaceList")
})
public class TextClusteringConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 2521774052781312185L;

    // Collections.singletonList returns an immutable list with one Param, so adding to or removing
    // from the default throws UnsupportedOperationException. To change the list, replace the whole
    // list through the Lombok setter.
    @Option
    @Documentation(value = "Replace all similar values with the right one (i.e. cluster on fuzzy matching).", tooltip = true)
    private List<Param> replaceList = Collections.singletonList(new Param("", ""));
}
