/*
 * Turns the configured mappings into one query of the form SELECT {out=expr,...}, with one
 * assignment per usable mapping, and wraps each right-hand side in a type conversion when implicit
 * casting is on.
 */
package org.talend.components.processing.datamapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DataMapperProcessorQueryUtils {

    static String buildQuery(DataMapperProcessorConfiguration configuration) {

        // Mappings that are null, lack an output, or have no inputs are dropped; if none remain, a
        // blank string is returned instead of a query.
        final List<DataMapperProcessorConfiguration.Mapping> cleanMappingList = configuration.getUi()
                .stream()
                .filter(Objects::nonNull)
                .filter(it -> it.getOutput() != null && it.getInputs() != null && !it.getInputs().isEmpty())
                .collect(Collectors.toList());
        if (cleanMappingList.isEmpty()) {
            return " "; // build empty Mql string
        }

        // Example: mappings a from input x and b with expression y+1 give SELECT {a=x,b=y+1}.
        return cleanMappingList.stream()
                .map(mapping -> buildMappingQuery(mapping, configuration.getImplicitCast()))
                .collect(Collectors.joining(",", "SELECT {", "}"));
    }

    private static String buildMappingQuery(DataMapperProcessorConfiguration.Mapping mapping, Boolean implicitCast) {
        // A configured expression wins over the inputs, and only the first input is ever used.
        // With implicit cast on and output type int, a mapped from x becomes a=toInteger(x).
        if (IsImplicitCastReady(mapping, implicitCast)) {
            if (IsExpressionConfigured(mapping)) {
                return mapping.getOutput().getName() + "="
                        + typeConversionQuery(mapping.getOutput().getType(), mapping.getExpression());
            } else {
                return mapping.getOutput().getName() + "="
                        + typeConversionQuery(mapping.getOutput().getType(), mapping.getInputs().get(0).getName());
            }
        } else {
            if (IsExpressionConfigured(mapping)) {
                return mapping.getOutput().getName() + "=" + mapping.getExpression();
            } else {
                return mapping.getOutput().getName() + "=" + mapping.getInputs().get(0).getName();
            }
        }
    }

    private static String typeConversionQuery(String outputType, String subExpression) {
        // Type names match case-insensitively; any unlisted type leaves the expression unwrapped.
        switch (outputType.toLowerCase()) {
        case "boolean":
            return "toBoolean(" + subExpression + ")";
        case "int":
            return "toInteger(" + subExpression + ")";
        case "float":
            return "toFloat(" + subExpression + ")";
        case "double":
            return "toDouble(" + subExpression + ")";
        case "long":
            return "toLong(" + subExpression + ")";
        case "string":
            return "toString(" + subExpression + ")";
        default:
            return subExpression;
        }
    }

    private static Boolean IsExpressionConfigured(DataMapperProcessorConfiguration.Mapping mapping) {
        return mapping.getExpression() != null && (!mapping.getExpression().isEmpty());
    }

    /**
     * Casting needs both the flag and a declared output type; without a type, the plain assignment
     * is built.
     */
    private static Boolean IsImplicitCastReady(DataMapperProcessorConfiguration.Mapping mapping, Boolean implicitCast) {
        return implicitCast && (mapping.getOutput().getType() != null);
    }
}
