/*
 * Settings for functions that write a date in a new format. The user picks a preset pattern, ISO
 * by default, or picks OTHER and types a custom pattern, a field that appears only for OTHER.
 */
package org.talend.components.processing.functions.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class NewDatePatternConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = 2402391218722588722L;

    /**
     * Each preset holds a date-time pattern string, e.g. FR_TIME yields "dd/MM/yyyy HH:mm". OTHER
     * holds null, because its pattern comes from customPattern.
     */
    public enum FormatMode {
        US("M/d/yyyy"),
        US_TIME("M/d/yyyy h:mm a"),
        FR("dd/MM/yyyy"),
        FR_TIME("dd/MM/yyyy HH:mm"),
        DE("dd.MM.yyyy"),
        DE_TIME("dd.MM.yyyy HH:mm"),
        ISO("yyyy-MM-dd"),
        /**
         * The quoted T is a literal separator between the date and a time that includes
         * milliseconds.
         */
        ISO_TIME("yyyy-MM-dd'T'HH:mm:ss.SSS"),
        JP("yyyy/MM/dd"),
        JP_TIME("yyyy/MM/dd H:mm"),
        OTHER(null),
        ;

        @Getter
        private final String pattern;

        private FormatMode(final String pattern) {
            this.pattern = pattern;
        }
    }

    @Option
    @Required
    @Documentation(value = "New format.", tooltip = true)
    private FormatMode formatMode = FormatMode.ISO;

    @Option
    @Required
    @ActiveIf(target = "formatMode", value = "OTHER")
    @Documentation(value = "Your format.", tooltip = true)
    private String customPattern;

}
