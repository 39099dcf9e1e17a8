/*
 * Holds the settings of the country conversion function: the fields and new-field options
 * inherited from NewFieldConfiguration, plus a source format and a target format. The GridLayout
 * rows fix the order in which these four options appear in the form. FromCountry describes how an
 * input value is read: a column range and an optional function applied by output(). ToCountry
 * picks which CountryInfo property becomes the result.
 */
package org.talend.components.processing.functions.conversions.countryconverter;

import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the CountryConverter function.")
@GridLayout({ 
    @GridLayout.Row("fieldsToProcess"),
    @GridLayout.Row("createNewField"),
    @GridLayout.Row("fromCountry"),
    @GridLayout.Row("toCountry")
})
@Data
@EqualsAndHashCode(callSuper = true)
public class CountryConverterConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 4858784364712318009L;

    @Option
    @Required
    @Documentation(value = "Select the source unit.",
            tooltip = true)
    private FromCountry fromCountry = FromCountry.COUNTRY_CODE_ISO2;

    @Option
    @Required
    @Documentation(value = "Select the target unit.",
            tooltip = true)
    private ToCountry toCountry = ToCountry.ENGLISH_COUNTRY_NAME;
    
    // Each constant carries a getter that turns a CountryInfo into the string written out, so
    // adding a target format means adding a constant with its getter.
    enum ToCountry {
        ENGLISH_COUNTRY_NAME(CountryConverter.CountryInfo::getEnglishName),
        FRENCH_COUNTRY_NAME(CountryConverter.CountryInfo::getFrenchName),
        JAPANESE_COUNTRY_NAME(CountryConverter.CountryInfo::getJapaneseName),
        COUNTRY_CODE_ISO2(CountryConverter.CountryInfo::getIso2),
        COUNTRY_CODE_ISO3(CountryConverter.CountryInfo::getIso3),
        COUNTRY_NUMBER(CountryConverter.CountryInfo::getNumber);

        private final Function<CountryConverter.CountryInfo, String> value;

        ToCountry(Function<CountryConverter.CountryInfo, String> value) {
            this.value = value;
        }

        public Function<CountryConverter.CountryInfo, String> getValue() {
            return value;
        }
    }
    
    // The generated three-argument constructor serves the first three constants; COUNTRY_NUMBER
    // uses the two-argument one below.
    @AllArgsConstructor
    enum FromCountry {
        /**
         * COUNTRY_NAME alone spans a range of columns (0 to 2); each code format uses a single
         * column.
         */
        COUNTRY_NAME(0, 2, CountryConverter::normalize),
        COUNTRY_CODE_ISO2(3, 3, String::toLowerCase),
        COUNTRY_CODE_ISO3(4, 4, String::toLowerCase),
        /**
         * Having no function, COUNTRY_NUMBER makes output() return its input unchanged.
         */
        COUNTRY_NUMBER(5, 5);

        @Getter
        private final int startColumn;

        @Getter
        private final int endColumn;

        @Getter
        private final Function<String, String> outputFunction;

        FromCountry(int startColumn, int endColumn) {
            // A null function is the marker output() checks to skip any transformation.
            this(startColumn, endColumn, null);
        }

        /**
         * Applies outputFunction when present, otherwise returns the input:
         * COUNTRY_CODE_ISO2.output("FR") gives "fr", while COUNTRY_NUMBER.output("250") gives
         * "250".
         */
        public String output(String country){
            return Optional.ofNullable(outputFunction)
                    .map(function -> function.apply(country))
                    .orElse(country);
        }

    }
    
    
}
