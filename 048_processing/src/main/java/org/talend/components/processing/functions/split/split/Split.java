/*
 * Splits a string field into at most the configured limit of pieces, each stored in a new string
 * field named after the original field with "_split_" and a 1-based index. compile builds the
 * splitter once from the configuration, either a custom regex or a literal separator, and apply
 * uses it for each record's value.
 */
package org.talend.components.processing.functions.split.split;

import com.google.re2j.Pattern;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.AbstractSplitFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.components.processing.functions.split.split.SplitConfiguration.SeparatorEnum;

public class Split extends AbstractSplitFunction<SplitConfiguration> {

    private static final long serialVersionUID = -3753460618589552817L;

    /**
     * Not serialized, so it stays null until compile rebuilds it.
     */
    private transient Function<String, String[]> splitter;

    public Split(final SplitConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected LinkedHashMap<String, DataType> getNewFieldNames(final RecordBuilder recordBuilder,
            final String fieldName) {
        // With field "name" and limit 3 this yields name_split_1, name_split_2, name_split_3, in
        // that order because the map is a LinkedHashMap.
        String baseName = getOriginalFieldName(recordBuilder, fieldName).concat("_split_");
        return IntStream.rangeClosed(1, configuration.getLimit())
                .mapToObj(limit -> baseName + limit)
                .collect(Collectors.toMap(Function.identity(), type -> DataType.STRING, (x, y) -> y, LinkedHashMap::new));
    }

    @Override
    protected void compile(final RecordBuilder firstRecord) {
        // Only the two custom separator choices read the custom text, so only those fail when it
        // is null or empty.
        BadConfigurationException.assertFalse(Arrays.asList(SeparatorEnum.OTHER_REGEX, SeparatorEnum.OTHER_STRING)
                .contains(configuration.getSeparator()) && StringUtils.isEmpty(configuration.getCustomSeparator()),
                "Cannot split on an empty separator");

        if (SeparatorEnum.OTHER_REGEX == configuration.getSeparator()) {
            Pattern pattern = Pattern.compile(configuration.getCustomSeparator());
            // The limit caps the piece count and the last piece keeps the rest, so "a,b,c" with
            // limit 2 gives "a" and "b,c".
            splitter = s -> pattern.split(s, configuration.getLimit());
            return;
        }

        String separator = SeparatorEnum.OTHER_STRING == configuration.getSeparator() ? configuration.getCustomSeparator()
                : configuration.getSeparator().getValue();
        // The separator is quoted so that characters in it are not read as regex syntax.
        String quotedSeparator = Pattern.quote(separator);
        // the quoted separator is matched as one whole literal string
        String splitPattern = quotedSeparator;
        // With limit 3, "a;b;;" on ";" gives "a", "b" and ";".
        splitter = s -> s.split(splitPattern, configuration.getLimit().intValue());
    }

    @Override
    protected String[] apply(final RecordBuilder recordBuilder, final String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);
        // A null value yields a null array instead of any pieces.
        if (originalValue == null) {
            return null;
        }
        return splitter.apply(originalValue);
    }
}
