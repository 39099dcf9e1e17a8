/*
 * Declares the options for distance conversion. The fields to process and the new-field flag come
 * from the parent class, followed by the source unit, target unit and precision. The grid layout
 * places each option on its own row in that order. Units are chosen from a local enum, and each of
 * its constants wraps the data-quality DistanceEnum constant of the same name, which
 * DistanceConverter passes to the library converter.
 */
package org.talend.components.processing.functions.conversions.distanceconverter;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.dataquality.converters.DistanceEnum;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout.Row;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@EqualsAndHashCode(callSuper = true)
@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the DistanceConverter function.")
@GridLayout({ @Row("fieldsToProcess"), @Row("createNewField"), @Row("fromUnit"), @Row("toUnit"), @Row("precision") })
public class DistanceConverterConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 4858784364712318009L;

    // Together with toUnit, the default converts miles to kilometers.
    @Option
    @Required
    @Documentation(value = "Select the source unit.", tooltip = true)
    private DistanceUnitEnum fromUnit = DistanceUnitEnum.MILE;

    @Option
    @Required
    @Documentation(value = "Select the target unit.", tooltip = true)
    private DistanceUnitEnum toUnit = DistanceUnitEnum.KILOMETER;

    // Defaults to one digit; DistanceConverter returns it from getPrecision for the converted
    // value.
    @Option
    @Documentation(value = "Setting the precision of target date type.", tooltip = true)
    private Integer precision = 1;

    // Package-private enum with thirteen units, each mapped one-to-one to a DistanceEnum constant,
    // so the library type stays out of the configuration.
    enum DistanceUnitEnum {
        MILLIMETER(DistanceEnum.MILLIMETER),
        CENTIMETER(DistanceEnum.CENTIMETER),
        DECIMETER(DistanceEnum.DECIMETER),
        METER(DistanceEnum.METER),
        DEKAMETER(DistanceEnum.DEKAMETER),
        HECTOMETER(DistanceEnum.HECTOMETER),
        KILOMETER(DistanceEnum.KILOMETER),
        INCH(DistanceEnum.INCH),
        FOOT(DistanceEnum.FOOT),
        YARD(DistanceEnum.YARD),
        MILE(DistanceEnum.MILE),
        NAUTICAL_MILE(DistanceEnum.NAUTICAL_MILE),
        LIGHT_YEAR(DistanceEnum.LIGHT_YEAR);

        private final DistanceEnum value;

        DistanceUnitEnum(final DistanceEnum value) {
            this.value = value;
        }

        /**
         * Read by DistanceConverter.compile, in the same package, to build the library converter.
         */
        protected DistanceEnum getValue() {
            return value;
        }

    }

}
