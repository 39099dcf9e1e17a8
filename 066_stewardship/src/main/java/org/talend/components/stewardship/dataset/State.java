/*
 * Workflow state option for a record: an enum that defaults to TO_CORRECT, plus a custom text used
 * when CUSTOM is selected.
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
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@GridLayout(@GridLayout.Row({ "value", "custom" }))
public final class State implements Serializable {

    // The DefaultValue annotation and the field initializer both give TO_CORRECT and must be kept
    // in step.
    @Option
    @DefaultValue("TO_CORRECT")
    @Documentation("State of the record.")
    private WorkflowState value = WorkflowState.TO_CORRECT;

    @Option
    @ActiveIf(target = "value", value = { "CUSTOM" })
    @Documentation("Custom state for the record.")
    private String custom;

    // True only for CUSTOM. A null value gives false, so the custom text applies only in that
    // case.
    public boolean useCustom() {
        return WorkflowState.CUSTOM == value;
    }

    public enum WorkflowState {
        TO_CORRECT,
        TO_VALIDATE,
        RESOLVED,
        CUSTOM
    }
}
