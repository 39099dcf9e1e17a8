/*
 * Holds the user-set options for the temperature conversion: the source unit, the target unit and
 * the output precision, added to NewFieldConfiguration's state. Lombok generates the accessors,
 * and equality also includes the superclass. The nested enum limits the unit choices, and each
 * constant carries a units-of-measurement temperature unit that the converter function turns into
 * a UnitConverter.
 */
package org.talend.components.processing.functions.conversions.temperaturesconverter;

import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.meta.Documentation;

import systems.uom.common.USCustomary;

import tech.units.indriya.unit.Units;

@Icon(value = Icon.IconType.CUSTOM, custom = "dataprep-processor")
@Documentation("Configuration of the TemperaturesConverter function.")
@Data
@EqualsAndHashCode(callSuper = true)
@GridLayout({
        // Each option gets its own row, in the order shown to the user.
        @GridLayout.Row("fieldsToProcess"),
        @GridLayout.Row("createNewField"),
        @GridLayout.Row("fromUnit"),
        @GridLayout.Row("toUnit"),
        @GridLayout.Row("precision") })
public class TemperaturesConverterConfiguration extends NewFieldConfiguration {

    private static final long serialVersionUID = 6057622764091309833L;

    @Option
    @Required
    @Documentation(value = "Select the source unit.", tooltip = true)
    private TemperatureUnit fromUnit = TemperatureUnit.FAHRENHEIT;

    @Option
    @Required
    @Documentation(value = "Select the target unit.", tooltip = true)
    private TemperatureUnit toUnit = TemperatureUnit.CELSIUS;

    @Option
    @Documentation(value = "Setting the precision of target date type.", tooltip = true)
    private Integer precision = 1;

    // Fahrenheit comes from the US customary unit system, while Celsius and Kelvin come from
    // Indriya's units. TemperaturesConverter also uses the constant names to build its suffix.
    public enum TemperatureUnit {
        FAHRENHEIT(USCustomary.FAHRENHEIT),
        CELSIUS(Units.CELSIUS),
        KELVIN(Units.KELVIN);

        private final Unit<Temperature> javaUnit;

        TemperatureUnit(Unit<Temperature> javaUnit) {
            this.javaUnit = javaUnit;
        }

        Unit<Temperature> getJavaUnit() {
            return this.javaUnit;
        }
    }

}
