/*
 * Holds the join settings: the lookup dataset id, the lookup key fields matched against the source
 * fieldsToProcess, the lookup fields to add, the lookup input description, and the registry type.
 * The main layout shows the dataset and key options, and the Advanced layout shows only
 * registryType. Because callSuper is false, equals and hashCode ignore the inherited options, so
 * two configurations that differ only in fieldsToProcess compare equal.
 */
package org.talend.components.processing.functions.join;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayouts( {
        @GridLayout({
                @GridLayout.Row({ "datasetId" }),
                @GridLayout.Row({ "joinKeys" }),
                @GridLayout.Row({ "joinFields" }),
                @GridLayout.Row({ "lookupConfiguration" }),
        }),
        @GridLayout(names = "Advanced", value = {
                @GridLayout.Row({ "registryType" }),
        }) })
@Data
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
public class JoinConfiguration extends FunctionConfiguration implements Serializable {

    private static final long serialVersionUID = -9181541309626352254L;

    @Option
    @BuiltInSuggestable(value = BuiltInSuggestable.Name.CUSTOM, name = "findDataset")
    @Documentation(value = "Lookup Dataset id.", tooltip = true)
    private String datasetId;

    @Option
    @Documentation(value = "The key fields of lookup dataset to join with fieldsToProcess of source dataset.", tooltip = true)
    private List<String> joinKeys;

    @Option
    @Documentation(value = "The fields of lookup dataset to join.", tooltip = true)
    private List<String> joinFields;

    @Option
    @DefaultValue("Memory")
    @ActiveIf(target = "../registryType", value = "hidden")
    @Documentation(value = "Registry type for records.", tooltip = true)
    private RegistryType registryType = RegistryType.Memory;

    // Created up front so that JoinBuilder can pass it straight to LookupDatasetConfiguration,
    // which calls its getters without a null check.
    @Option
    @Documentation(value = "Dataset config.", tooltip = true)
    private LookupConfiguration lookupConfiguration = new LookupConfiguration();

    public enum RegistryType {
        Memory;
    }

}
