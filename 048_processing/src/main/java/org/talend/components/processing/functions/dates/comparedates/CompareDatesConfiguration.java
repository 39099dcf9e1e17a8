/*
 * Holds the options for comparing dates: the inherited compare settings plus a constant date that
 * is used when mode is CONSTANT. The date is read from and written to configuration JSON through
 * LocalDateTimeConfigurationConverter. It is picked with a UTC date widget that leaves out
 * seconds.
 */
package org.talend.components.processing.functions.dates.comparedates;

import static org.talend.sdk.component.api.component.Icon.IconType.CUSTOM;

import java.time.LocalDateTime;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.johnzon.mapper.JohnzonConverter;
import org.talend.components.processing.date.LocalDateTimeConfigurationConverter;
import org.talend.components.processing.functions.configuration.AbstractCompareConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.configuration.ui.widget.DateTime;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the CompareDates function.")
@GridLayout(value = {@Row("fieldsToProcess"), @Row("createNewField"), @Row("compareMode"), @Row("mode"), @Row("value"),
        @Row("selectedField")})
@Data
@EqualsAndHashCode(callSuper = true)
public class CompareDatesConfiguration extends AbstractCompareConfiguration {

    /**
     * The date to compare with.
     */
    @Option
    @ActiveIf(target = "mode", value = "CONSTANT")
    @DateTime(dateFormat = "YYYY-MM-DD", useSeconds = false, useUTC = true)
    @JohnzonConverter(LocalDateTimeConfigurationConverter.class)
    @Documentation(value = "The value to be compared.", tooltip = true)
    private LocalDateTime value;

    // Hand-written so the getter carries @Nullable, and Lombok does not generate a getter that
    // already exists. The field has no default, so callers get null until a date is picked and
    // must check for it.
    @Nullable
    public LocalDateTime getValue() {
        return value;
    }
}
