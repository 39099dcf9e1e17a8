// Stand-in for the maker's value quality analyzer: whether a value is valid for the native type
// (STRING, BOOLEAN, INTEGER, DOUBLE/FLOAT/NUMERIC, DATE) and the semantic category of its column.
package org.talend.dataquality.statistics.quality;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.statistics.datetime.SystemDateTimePatternManager;

public class ValueQualityAnalyzer {

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)([eE][+-]?\\d+)?");

    private final String dataType;

    private final Optional<DQCategory> category;

    public ValueQualityAnalyzer(final String dataType, final String semanticType, final DictionarySnapshot dictionary) {
        this.dataType = dataType == null ? "STRING" : dataType.toUpperCase(Locale.ROOT);
        this.category = semanticType == null || dictionary == null ? Optional.empty()
                : dictionary.findCategoryMetadataByName(semanticType);
    }

    public boolean isValid(final String value) {
        return isValidForType(value.trim()) && category.map(c -> c.matches(value)).orElse(true);
    }

    private boolean isValidForType(final String value) {
        switch (dataType) {
        case "BOOLEAN":
            return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        case "INTEGER":
            return INTEGER.matcher(value).matches();
        case "DOUBLE":
        case "FLOAT":
        case "NUMERIC":
            return DECIMAL.matcher(value).matches();
        case "DATE":
        case "UTC_DATETIME":
            return SystemDateTimePatternManager.isDate(value);
        default:
            return true;
        }
    }
}
