package org.talend.components.processing.functions.helper;

import java.util.Optional;
import java.util.function.BiFunction;

import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.statistics.quality.ValueQualityAnalyzer;
import org.talend.sdk.component.api.record.Schema;

/**
 * Validity of cells against the data type and semantic type of their column.
 */
public final class SemanticHelper {

    private SemanticHelper() {
    }

    /** The first semantic type of the field (the metadata may list several, comma-separated). */
    private static Optional<String> semanticType(final RecordBuilder recordBuilder, final String fieldName) {
        // "COLOUR,ZIP" gives "COLOUR"; the other listed types are ignored.
        return recordBuilder.getSemanticType(fieldName).map(types -> types.split(",")[0].trim());
    }

    /** Whether the field's semantic type is a category of the dictionary that lists its values. */
    public static boolean hasDictionaryType(final DictionarySnapshot dictionary, final RecordBuilder recordBuilder,
            final String fieldName) {
        // False when the field has no semantic type, the dictionary has no category of that name,
        // or the category lists no values.
        return semanticType(recordBuilder, fieldName)
                .flatMap(dictionary::findCategoryMetadataByName)
                .map(DQCategory::getValues)
                .map(values -> !values.isEmpty())
                .orElse(false);
    }

    public static ValueQualityAnalyzer buildAnalyzer(final RecordBuilder recordBuilder, final String fieldName,
            final DictionarySnapshot dictionary) {
        // A field without a data type or semantic type hands null to the analyzer for it.
        final String dataType = recordBuilder.getDataType(fieldName).map(DataType::name).orElse(null);
        return new ValueQualityAnalyzer(dataType, semanticType(recordBuilder, fieldName).orElse(null), dictionary);
    }

    /** Empty cells are not invalid; other cells are checked by the field's analyzer. */
    public static boolean isValid(final BiFunction<RecordBuilder, String, ValueQualityAnalyzer> analyzers,
            final RecordBuilder recordBuilder, final Schema.Entry field, final String value) {
        // Checked before the analyzer is fetched, so empty cells never cause one to be built.
        if (value == null || value.isEmpty()) {
            return true;
        }
        return analyzers.apply(recordBuilder, field.getName()).isValid(value);
    }
}
