/*
 * Configuration for the preparation-running processor: the datastore, plus a choice between
 * picking a preparation by identifier and version or by a dynamic path and version. The
 * useDynamicSelection flag decides which group the form shows. The identifier and version fields
 * are read-only and filled through suggestion actions that query the datastore. The output schema
 * is discovered through action_DiscoverSchema. Lombok supplies chained accessors, equals and
 * hashCode.
 */
package org.talend.components.dataprep.processor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.dataprep.annotation.DynamicDependencySupported;
import org.talend.components.dataprep.annotation.OpenDataprepButton;
import org.talend.components.dataprep.datastore.PrepDataStore;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.condition.ActiveIfs;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.configuration.ui.widget.Structure;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@DynamicDependencySupported
@NoArgsConstructor
@Accessors(chain = true)
@GridLayouts({
        // The main form lists the fields in display order, while the Advanced form shows only the
        // datastore.
        @GridLayout({
                @GridLayout.Row({ "dataStore" }),
                @GridLayout.Row({ "useDynamicSelection" }), //
                @GridLayout.Row({ "dynamicPreparation" }), //
                @GridLayout.Row({ "preparationIdentifier" }), //
                @GridLayout.Row({ "version" }), //
                @GridLayout.Row({ "schema" }) //
        }),
        @GridLayout(names = "Advanced", //
                value = { @GridLayout.Row({ "dataStore" }) })
})
public class Configuration implements Serializable {

    private static final long serialVersionUID = -7089958570839524692L;

    @Option
    @Documentation("Prep datastore.")
    private PrepDataStore dataStore = new PrepDataStore();

    // When false, the preparation comes from the suggested identifier and version; when true, from
    // dynamicPreparation.
    @DefaultValue("false")
    @Option
    @Documentation("Use dynamic preparation selection.")
    private boolean useDynamicSelection = false;

    // Starts as an empty path object rather than null, so its nested path and version can be bound
    // at once.
    @Option
    @ActiveIf(target = "useDynamicSelection", value = "true")
    @Documentation("Dynamic preparation selection.")
    private DynamicPreparationPath dynamicPreparation = new DynamicPreparationPath();

    // Defaults to the empty string, which the version field's condition treats as no preparation
    // chosen; suggestions use the datastore one level up.
    @Option
    @ReadOnly
    @OpenDataprepButton()
    @Documentation("Preparation identifier.")
    @ActiveIf(target = "useDynamicSelection", value = "false")
    @Suggestable(value = "action_preparationids", parameters = { "../dataStore" })
    @DefaultValue("")
    private String preparationIdentifier = "";

    @Option
    @ReadOnly
    @Documentation("Preparation version.")
    @ActiveIfs({
            @ActiveIf(target = "useDynamicSelection", value = "false"),
            @ActiveIf(target = "preparationIdentifier", value = "", negate = true)
    })
    @Suggestable(value = "action_versions", parameters = { "../dataStore", "preparationIdentifier" })
    private String version;

    // Starts as an empty immutable list; its OUT structure is filled by the schema discovery
    // action.
    @Option
    @Documentation("Schema.")
    @Structure(type = Structure.Type.OUT, discoverSchema = "action_DiscoverSchema")
    private List<String> schema = Collections.emptyList();

    // Path and version of a preparation chosen at run time, laid out on one row; equality compares
    // both fields.
    @GridLayout(@GridLayout.Row({ "path", "version" }))
    @Getter
    @Setter
    @EqualsAndHashCode
    @Accessors(chain = true)
    public static final class DynamicPreparationPath implements Serializable {

        private static final long serialVersionUID = 1L;

        @Option
        @Documentation("Preparation path.")
        private String path;

        @Option
        @Documentation("Preparation version.")
        private String version;
    }

}
