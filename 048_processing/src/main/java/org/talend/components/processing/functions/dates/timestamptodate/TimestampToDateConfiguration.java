/*
 * Holds the settings for turning timestamp fields into dates: the fields to process, whether to
 * write to a new field, and the format mode and custom pattern. Only createNewField is declared
 * here; the other layout rows name options taken from the date-pattern parent configuration.
 */
package org.talend.components.processing.functions.dates.timestamptodate;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talend.components.processing.functions.configuration.NewDatePatternConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Configuration of the TimestampToDate function.")
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@GridLayout({
        @GridLayout.Row({ "fieldsToProcess" }),
        @GridLayout.Row({ "createNewField" }),
        @GridLayout.Row({ "formatMode" }),
        @GridLayout.Row("customPattern") })
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public class TimestampToDateConfiguration extends NewDatePatternConfiguration {

    private static final long serialVersionUID = 2406329536760958447L;

    // Defaults to true here, unlike the date-modify configuration, so the converted value goes to
    // a new field unless the user switches this off.
    @Option
    @Required
    @Documentation(value = "Toggle if this function will create a new field or be applied in place.", tooltip = true)
    private Boolean createNewField = true;

}
