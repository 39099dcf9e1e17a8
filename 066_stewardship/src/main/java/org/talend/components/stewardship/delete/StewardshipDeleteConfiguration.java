/*
 * Configuration of the Delete processor: the Stewardship dataset plus a switch between deleting by
 * ids read from an input column and deleting by filter criteria. deleteByColumn is shown only when
 * the switch is on, and deleteRecordMetadata only when it is off, but both stay in the object.
 * StewardshipDelete and TranslateDeleteService each read deleteById to decide which of the two
 * applies.
 */
package org.talend.components.stewardship.delete;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.BuiltInSuggestable;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@GridLayout({
        @GridLayout.Row({"dataset"}),
        @GridLayout.Row({"deleteById"}),
        @GridLayout.Row({"deleteByColumn"}),
        @GridLayout.Row({"deleteRecordMetadata"})
})
@GridLayout(names = "Advanced", value = {
        @GridLayout.Row({"dataset"})
})
@Documentation("Stewardship delete task configuration.")
@Getter
@Setter
@Accessors(chain = true)
public class StewardshipDeleteConfiguration implements Serializable {

    @Option
    @Documentation("Stewardship dataset.")
    private StewardshipDataset dataset;

    // Defaults to false, so a new configuration runs in filter mode and needs no column name.
    @Option
    @DefaultValue("false")
    @Documentation("When enabled, deletes records by their IDs collected from the input flow. "
            + "When disabled, deletes records matching the configured filter criteria.")
    private boolean deleteById = false;

    // Suggestions come from the incoming schema's entry names. When deleteById is on, the value
    // must be non-blank; StewardshipDelete.postConstruct enforces this at start-up.
    @Option
    @ActiveIf(target = "deleteById", value = "true")
    @Documentation("Input column of record id.")
    @BuiltInSuggestable(BuiltInSuggestable.Name.INCOMING_SCHEMA_ENTRY_NAMES)
    private String deleteByColumn;

    // Starts as an empty metadata object, so a freshly built configuration never holds null here.
    // Its getters then return empty lists for every filter that was not set.
    @Option
    @ActiveIf(target = "deleteById", value = "false")
    @Documentation("Filter criteria for delete-by-filter mode.")
    private DeleteRecordMetadata deleteRecordMetadata = new DeleteRecordMetadata();
}
