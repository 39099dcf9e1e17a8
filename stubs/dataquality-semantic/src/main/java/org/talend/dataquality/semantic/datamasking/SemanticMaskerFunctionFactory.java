// Stand-in for the maker's semantic masking factory: the masking function of a function type.
package org.talend.dataquality.semantic.datamasking;

import org.talend.dataquality.datamasking.FunctionMode;
import org.talend.dataquality.datamasking.FunctionType;
import org.talend.dataquality.datamasking.functions.MaskingFunction;

public final class SemanticMaskerFunctionFactory {

    private SemanticMaskerFunctionFactory() {
    }

    public static MaskingFunction getMaskerFunctionByFunctionName(final FunctionType type, final String dataType,
            final String extraParams, final String seed, final FunctionMode mode) {
        return new MaskingFunction(type, extraParams, seed, mode, null);
    }
}
