/*
 * Holds the settings of a data-mapping processor as a serializable bean with Lombok-generated
 * accessors: a list of mappings, each tying a list of input fields and an expression to one output
 * field, plus an implicit-cast flag.
 */
package org.talend.components.processing.datamapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.talend.components.extensions.DataMapperWidget;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.condition.ActiveIf;
import org.talend.sdk.component.api.configuration.ui.OptionsOrder;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("Data mapping processor configuration.")
@OptionsOrder({ "ui" })
public class DataMapperProcessorConfiguration implements Serializable {
    // Starts as an empty, mutable ArrayList, so callers can add mappings without a null check; the
    // data mapper widget annotation ties this list to that UI editor.
    @Option
    @DataMapperWidget
    @Documentation("Ui.")
    private List<Mapping> ui = new ArrayList<>(Collections.emptyList());

    @Data
    @Documentation("Mapping.")
    @OptionsOrder({ "inputs", "output", "expression", "isAutoMapping" })
    public static class Mapping implements Serializable {
        @Option
        @Documentation("Input.")
        private List<Field> inputs;

        @Option
        @Documentation("Output.")
        private Field output;

        @Option
        @Documentation("Expression.")
        private String expression;

        @Option
        @ActiveIf(target = ".", value = "false")
        @Documentation("IsAutoMapping.")
        private Boolean isAutoMapping;
    }

    @Data
    @Documentation("Field.")
    @OptionsOrder({ "name", "type" })
    public static class Field implements Serializable {
        @Option
        @Documentation("Name.")
        private String name;
        @Option
        @Documentation("OriginalName.")
        private String originalName;
        @Option
        @ActiveIf(target = ".", value = "false")
        @Documentation("Type.")
        private String type;
    }

    // Defaults to false rather than null, unlike the Boolean isAutoMapping, which stays null until
    // set.
    @Option
    @ActiveIf(target = "always_hidden", value = "always_hidden")
    @Documentation("ImplicitCast.")
    private Boolean implicitCast = false;
}
