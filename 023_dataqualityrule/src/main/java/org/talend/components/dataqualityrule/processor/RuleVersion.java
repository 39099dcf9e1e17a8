/*
 * Stores the selected rule version label with a hidden timestamp and response hash, and extracts
 * the version value from that label.
 */
package org.talend.components.dataqualityrule.processor;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.Hidden;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.widget.ReadOnly;
import org.talend.sdk.component.api.meta.Documentation;

@Getter
@Setter
@GridLayout({@GridLayout.Row({"version"}), @GridLayout.Row({"timestampValue"}), @GridLayout.Row({"responseHashCode"})})
@NoArgsConstructor
@Documentation("Store the version of rule.")
public class RuleVersion implements Serializable {
    @Option
    @Documentation("The version of rule.")
    @Required
    @ReadOnly
    String version = "";

    @Hidden
    @Option
    @Documentation("The timestamp long value.")
    @ReadOnly
    Long timestampValue;

    @Hidden
    @Option
    @Documentation("The hash code from response.")
    @ReadOnly
    String responseHashCode;

    // the version value is the text between the parentheses of the version label
    public String getVersionValue() {
        // A null or empty label yields null, which is passed on as is to callers such as the
        // processor's lost-rule message.
        if (StringUtils.isEmpty(version)) {
            return null;
        }
        // Takes the text after the first '(' up to the first ')', so 'Rules (2.1)' gives '2.1'.
        // With no '(' the value starts at the beginning, and a ')' must follow it.
        return version.substring(version.indexOf("(") + 1, version.indexOf(")"));
    }
}
