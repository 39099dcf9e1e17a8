// Stand-in for the maker's semantic value masker: masks with a given function, or by semantic type:
// a value of a dictionary category is replaced by another value of that category; dates are shifted
// (using the column's date patterns); anything else keeps its shape with random letters and digits.
package org.talend.dataquality.semantic.datamasking;

import java.util.List;
import java.util.Optional;

import org.talend.dataquality.datamasking.FunctionMode;
import org.talend.dataquality.datamasking.FunctionType;
import org.talend.dataquality.datamasking.functions.MaskingFunction;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

public class ValueDataMasker {

    private final MaskingFunction function;

    private final List<String> categoryValues;

    private final SemanticReplacement replacement;

    public ValueDataMasker(final MaskingFunction function) {
        this.function = function;
        this.categoryValues = null;
        this.replacement = null;
    }

    public ValueDataMasker(final String semanticType, final String dataType, final List<String> patterns,
            final DictionarySnapshot dictionary, final String seed, final FunctionMode mode) {
        final Optional<DQCategory> category = dictionary == null ? Optional.empty()
                : dictionary.findCategoryMetadataByName(semanticType);
        this.categoryValues = category.map(DQCategory::getValues).filter(values -> !values.isEmpty()).orElse(null);
        final boolean date = "date".equalsIgnoreCase(dataType) || "DATE".equals(semanticType);
        this.function = date ? new MaskingFunction(FunctionType.DATE_VARIANCE, "61", seed, mode, patterns) : null;
        this.replacement = new SemanticReplacement(seed, mode);
    }

    public String maskValue(final String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        if (function != null) {
            return function.generateMaskedRow(value);
        }
        if (categoryValues != null) {
            return categoryValues.get(replacement.randomFor(value).nextInt(categoryValues.size())).trim();
        }
        return replacement.keepShape(value);
    }

    private static final class SemanticReplacement extends MaskingFunction {

        private SemanticReplacement(final String seed, final FunctionMode mode) {
            super(FunctionType.REPLACE_ALL, "", seed, mode, null);
        }

        @Override
        protected java.util.Random randomFor(final String value) {
            return super.randomFor(value);
        }

        private String keepShape(final String value) {
            return replace(value, "", randomFor(value), true, true);
        }
    }
}
