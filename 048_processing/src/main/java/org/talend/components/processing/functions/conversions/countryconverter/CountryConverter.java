/*
 * Converts a country value in a record field from one representation to another using a table
 * loaded from the pipe-separated resource country-codes.csv. compile runs once on the first record
 * and fills a map; each key comes from the source option's output method applied to one column of
 * the source range, and each value is that line's six-column row. apply then normalizes the
 * incoming value, looks it up, and extracts the target representation from the matching row. A
 * value with no match is kept as it was. The target choice sets both the new field's suffix and
 * its type.
 */
package org.talend.components.processing.functions.conversions.countryconverter;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.exceptions.TechnicalException;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

/**
 * Country converter.
 */
public class CountryConverter extends AbstractSimpleFunction<CountryConverterConfiguration> {

    /**
     * Filled by compile and read by apply, so apply relies on compile having run first; it is
     * transient, so it is not serialized with the function.
     */
    private transient Map<String, CountryInfo> converter;

    private static final long serialVersionUID = -7806879912583608219L;

    /**
     * Matches any non-ASCII character; after NFD decomposition this strips accent marks, so "é"
     * becomes "e".
     */
    private static final Pattern NOT_ASCII_CHAR_PATTERN =  Pattern.compile("[^\\p{ASCII}]");

    /**
     * Create the {@link org.talend.components.processing.functions.Function} of the CountryConverter.
     *
     * @param configuration the function configuration.
     */
    public CountryConverter(final CountryConverterConfiguration configuration) {
        // The suffix is "_in_" plus the lower-cased target name, so COUNTRY_NUMBER gives
        // "_in_country_number" with a numeric type; every other target gives a string field.
        super(configuration, "_in_" + configuration.getToCountry().name().toLowerCase(),
                configuration.getToCountry() == CountryConverterConfiguration.ToCountry.COUNTRY_NUMBER ? DataType.NUMERIC : DataType.STRING);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        try {
            this.converter = new HashMap<>();
            // Each line is split on "|", and every column from the source option's start to end
            // index, inclusive, becomes a key for the same row built from columns 0 to 5. When a
            // key appears again on a later line, the later row replaces the earlier one.
            final List<String> lines = IOUtils.readLines(getClass().getResourceAsStream("country-codes.csv"), StandardCharsets.UTF_8);
            lines.stream()
                    .map(line -> line.split("\\|"))
                    .forEach(array -> IntStream
                            .rangeClosed(configuration.getFromCountry().getStartColumn(), configuration.getFromCountry().getEndColumn())
                            .forEach(index -> this.converter.put(configuration.getFromCountry().output(array[index]) ,
                                    new CountryInfo(array[0], array[1], array[2], array[3], array[4], array[5]))));

        } catch (UncheckedIOException e) {
            throw new TechnicalException("Error reading country-codes.csv file", e);
        }
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        final String originalValue = recordBuilder.getValue(fieldName);

        // A null value is returned unchanged. A value whose normalized form has no entry, or whose
        // target getter yields null, also falls back to the original value.
        return Optional.ofNullable(originalValue).map(value -> this.converter.get(normalize(value)))
            .map(configuration.getToCountry().getValue())
            .orElse(originalValue);
    }

    /**
     * Lower-cases the input, decomposes accents and drops non-ASCII characters, so "Équateur"
     * becomes "equateur". If nothing is left, as with a name written only in non-Latin script, it
     * returns the input unchanged and not lower-cased.
     */
    protected static String normalize(final String input) {
        final String normalized = Normalizer.normalize(input.toLowerCase(), Normalizer.Form.NFD);
        final String cleaned = NOT_ASCII_CHAR_PATTERN.matcher(normalized).replaceAll("");
        return StringUtils.defaultIfEmpty(cleaned, input);
    }

    /**
     * One table row, with the fields holding columns 0 to 5 in that order.
     */
    @AllArgsConstructor
    @Getter
    static class CountryInfo {

        private String englishName;

        private String frenchName;

        private String japaneseName;

        private String iso2;

        private String iso3;

        private String number;

    }

}
