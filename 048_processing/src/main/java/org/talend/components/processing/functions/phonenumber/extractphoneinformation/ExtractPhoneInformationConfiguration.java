/*
 * Holds the settings for pulling details out of phone numbers. Six required Boolean toggles, each
 * on by default, choose the details to extract: type, country, region, geographic area, carrier
 * and timezones. An enum picks the output language, and getPhoneLocale turns it into a
 * java.util.Locale. Lombok generates the accessors, and equality also compares the inherited
 * fields.
 */
package org.talend.components.processing.functions.phonenumber.extractphoneinformation;

import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.DefaultValue;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the ExtractPhoneInformation function.")
@GridLayout({ @GridLayout.Row("fieldsToProcess"), @GridLayout.Row("phoneNumberType"), @GridLayout.Row("phoneNumberCountry"),
        @GridLayout.Row("phoneNumberRegion"), @GridLayout.Row("phoneNumberArea"), @GridLayout.Row("phoneNumberCarrier"),
        @GridLayout.Row("phoneNumberTimezone"), @GridLayout.Row("phoneLanguage") })
public class ExtractPhoneInformationConfiguration extends FunctionConfiguration {

    private static final long serialVersionUID = -1994881703710537481L;

    // Each toggle starts as true, so a new configuration requests every detail until the user
    // turns it off.
    @Option
    @Required
    @Documentation(value = "Phone number type (landline, cellular/mobile, VoIP ...).", tooltip = true)
    private Boolean phoneNumberType = true;

    @Option
    @Required
    @Documentation(value = "Phone number country.", tooltip = true)
    private Boolean phoneNumberCountry = true;

    @Option
    @Required
    @Documentation(value = "Phone number region.", tooltip = true)
    private Boolean phoneNumberRegion = true;

    @Option
    @Required
    @Documentation(value = "Phone number geographic area.", tooltip = true)
    private Boolean phoneNumberArea = true;

    @Option
    @Required
    @Documentation(value = "Phone number carrier name.", tooltip = true)
    private Boolean phoneNumberCarrier = true;

    @Option
    @Required
    @Documentation(value = "Phone number timezones.", tooltip = true)
    private Boolean phoneNumberTimezone = true;

    // This field has no Java initializer, so ENGLISH applies only when the framework fills in the
    // option; an instance built by hand stays null until it is set.
    @Option
    @Required
    @DefaultValue("ENGLISH")
    @Documentation(value = "Language for the month and day name.", tooltip = true)
    private PhoneLanguage phoneLanguage;

    // Maps the selected language to its Locale.
    public Locale getPhoneLocale() {
        // Switching on the enum needs phoneLanguage to be non-null; a null value makes the switch
        // throw NullPointerException.
        switch (phoneLanguage) {
        case FRENCH:
            return Locale.FRENCH;
        case GERMAN:
            return Locale.GERMAN;
        case KOREAN:
            return Locale.KOREAN;
        case CHINESE:
            return Locale.CHINESE;
        case ENGLISH:
            return Locale.ENGLISH;
        case ITALIAN:
            return Locale.ITALIAN;
        case JAPANESE:
            return Locale.JAPANESE;
        case SPANISH:
            // Locale has no SPANISH constant, so this locale is built from the language tag "es".
            return Locale.forLanguageTag("es");
        default:
            // All eight constants have a case above, so this branch runs only for a constant added
            // later without its own case. It falls back to the JVM default locale.
            return Locale.getDefault();
        }
    }

    enum PhoneLanguage {
        CHINESE,
        ENGLISH,
        FRENCH,
        GERMAN,
        ITALIAN,
        JAPANESE,
        KOREAN,
        SPANISH
    }
}
