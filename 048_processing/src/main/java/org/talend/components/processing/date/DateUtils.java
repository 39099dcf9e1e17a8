package org.talend.components.processing.date;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.configuration.NewDatePatternConfiguration;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.dataquality.semantic.classifier.SemanticCategoryEnum;
import org.talend.sdk.component.api.record.Schema;

/**
 * Common helpers for date processing
 */
@Slf4j
public final class DateUtils {

    /**
     * Constructor used for static helper methods
     */
    private DateUtils() {
    }

    /**
     * Get the date parsing pattern to use for the given configuration
     * This can return the custom pattern if the user entered one, or the pattern corresponding
     * to the selected formatting mode
     *
     * @param configuration the date pattern configuration
     * @return the DatePattern Object used to find the corresponding formatter in SystemDateTimePatternManager
     */
    public static Optional<DatePattern> getPattern(NewDatePatternConfiguration configuration) {
        // In OTHER mode the user's custom pattern is used, and in any other mode the mode's own
        // pattern.
        String pattern = NewDatePatternConfiguration.FormatMode.OTHER == configuration.getFormatMode()
                ? configuration.getCustomPattern()
                : configuration.getFormatMode().getPattern();
        // A blank pattern, or one rejected with IllegalArgumentException, leads to an empty
        // result.
        if (StringUtils.isNotBlank(pattern)) {
            try {
                return Optional.of(new DatePattern(pattern, false));
            } catch (IllegalArgumentException e) {
                log.warn("Error parsing input pattern=" + pattern, e);
            }
        }
        return Optional.empty();
    }

    /**
     * Check if the field can hold date or string.
     * A String field holding a semantic category that is a date is accepted
     *
     * @param recordBuilder Stats informations of the incoming data
     * @param fieldName name of the field
     * @return true if the field holds a date
     */
    public static boolean acceptField(RecordBuilder recordBuilder, String fieldName) {
        // A field is accepted if either its data type or its semantic category is DATE.
        return recordBuilder.hasDataTypes(fieldName, DataType.DATE) || recordBuilder.hasSemanticTypes(fieldName, SemanticCategoryEnum.DATE);
    }

    /**
     * Unlike acceptField, this checks only the DATE data type of the first record, not the
     * semantic category.
     */
    public static List<Schema.Entry> dateFieldsToProcess(List<Schema.Entry> fieldsToProcess, RecordBuilder firstRecord) {
        return fieldsToProcess.stream() //
            .filter(field -> firstRecord.hasDataTypes(field.getName(), DataType.DATE)) //
            .collect(Collectors.toList());
    }

}
