/*
 * Priority option for a record: an enum choice that defaults to MEDIUM, plus a custom text that is
 * shown when CUSTOM is picked.
 */
package org.talend.components.stewardship.dataset;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@GridLayout(@GridLayout.Row({ "value", "custom" }))
public final class Priority implements Serializable {

    @Option
    @Documentation("Priority of the record.")
    private SprintPriority value = SprintPriority.MEDIUM;

    // The ActiveIf string matches the enum constant name CUSTOM, so renaming that constant would
    // hide this field.
    @Option
    @ActiveIf(target = "value", value = { "CUSTOM" })
    @Documentation("Custom priority for the record.")
    private String custom;

    // This is an identity comparison on the enum, so a null value yields false.
    public boolean useCustom() {
        return SprintPriority.CUSTOM == value;
    }

    public enum SprintPriority {
        HIGH,
        MEDIUM,
        LOW,
        CUSTOM
    }
}
