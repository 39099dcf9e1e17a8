/*
 * Classifies an assignee by its value as the custom marker, the no-assignee marker, or blank,
 * which means any.
 */
package org.talend.components.stewardship.dataset;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.stewardship.common.StewardshipConstants.UIs;

public interface BaseAssignee extends Serializable {
    String getCustom();

    String getValue();

    default boolean isCustom() {
        return UIs.isCustomAssignee(getValue());
    }

    default boolean isNoAssignee() {
        return UIs.isNoAssignee(getValue());
    }

    /**
     * Null, empty and whitespace values all count as blank. Both marker values are non-blank, so
     * at most one of the three checks is true.
     */
    default boolean isAny() {
        return StringUtils.isBlank(getValue());
    }
}
