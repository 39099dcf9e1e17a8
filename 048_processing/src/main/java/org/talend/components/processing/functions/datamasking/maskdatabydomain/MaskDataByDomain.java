/*
 * Masks string field values according to a configured masking function and mode. compile uses the
 * first record to build one ValueDataMasker per processed field and stores them in
 * maskingFunctions. If the configured function maps to a data-quality FunctionType, the masker
 * comes from SemanticMaskerFunctionFactory with that field's data type and comma-joined extra
 * parameters. Otherwise it falls back to a semantic masker built from the field's semantic type, a
 * dictionary snapshot and, for date fields, pattern frequencies. apply then looks up the field's
 * masker, so compile must run on the same instance first.
 */
package org.talend.components.processing.functions.datamasking.maskdatabydomain;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Optional.ofNullable;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.components.processing.functions.model.stats.StatisticsProvider;
import org.talend.dataquality.datamasking.FunctionMode;
import org.talend.dataquality.datamasking.FunctionType;
import org.talend.dataquality.semantic.datamasking.SemanticMaskerFunctionFactory;
import org.talend.dataquality.semantic.datamasking.ValueDataMasker;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public class MaskDataByDomain extends AbstractSimpleFunction<MaskDataByDomainConfiguration> {

    private static final long serialVersionUID = 1064966027831893023L;

    /**
     * Keyed by field name and filled only by compile; being transient, it is not serialized, so
     * apply cannot run on a deserialized copy until compile has run there.
     */
    private transient Map<String, ValueDataMasker> maskingFunctions;

    public MaskDataByDomain(final MaskDataByDomainConfiguration configuration) {
        super(configuration, false);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
        // Without a configured seed, a fresh random 4-character seed is drawn on each compile call
        // and shared by every field's masker.
        String seed = configuration.getSeed() != null ? configuration.getSeed() : RandomStringUtils.random(4);
        Optional<FunctionType> functionType = getFunctionType();
        // The mode is mapped by enum name, and valueOf throws IllegalArgumentException if
        // FunctionMode has no constant of that name.
        FunctionMode maskingMode = FunctionMode.valueOf(configuration.getMaskingMode().name());
        // Parameters are joined in the order getExtraParams lists them, e.g.
        // GENERATE_BETWEEN_NUMERIC with min 10 and max 20 gives "10,20"; a null parameter becomes
        // the text "null".
        String extraParams = getExtraParams().stream().map(String::valueOf).collect(Collectors.joining(","));

        // Collectors.toMap throws IllegalStateException on duplicate keys, so processed field
        // names must be distinct.
        maskingFunctions = fieldsToProcess.stream().map(Schema.Entry::getName).collect(Collectors.toMap(Function.identity(), fieldName -> {
            // The data type is taken from the first record only and lowercased, e.g. STRING
            // becomes "string", or null when the record reports none.
            String dataType = firstRecord.getDataType(fieldName).map(type -> type.name().toLowerCase()).orElse(null);

            return functionType.map(funcType -> SemanticMaskerFunctionFactory.getMaskerFunctionByFunctionName(funcType, dataType, extraParams, seed, maskingMode))
                    .map(ValueDataMasker::new)
                    .orElseGet(() -> {
                        // This branch runs only when the function type did not map, so it depends
                        // on the field's semantic type rather than on an explicit function.
                        DictionarySnapshot dict = getDictionary();
                        String semanticType = firstRecord.getSemanticType(fieldName).orElse(null);
                        // Pattern frequencies are fetched only for fields holding DATE values, and
                        // every other field gets an empty pattern list.
                        List<String> patterns = firstRecord.hasDataTypes(fieldName, DataType.DATE) ?
                                StatisticsProvider.singleton().getOrderedPatternFrequencies(firstRecord, fieldName)
                                : emptyList();
                        return new ValueDataMasker(semanticType, dataType, patterns, dict, seed, maskingMode);
                    });
        }));
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        // Null and empty values yield "" instead of being masked. The map lookup in the method
        // reference runs even then, so fieldName must be a key that compile built.
        return ofNullable(recordBuilder.getValue(fieldName))
                .filter(StringUtils::isNotEmpty)
                .map(maskingFunctions.get(fieldName)::maskValue)
                .orElse("");
    }

    /**
     * A masking function with no same-named FunctionType logs a warning and returns empty, which
     * sends compile to the semantic fallback.
     */
    private Optional<FunctionType> getFunctionType() {
        try{
            return Optional.of(FunctionType.valueOf(configuration.getMaskingFunction().name()));
        } catch (IllegalArgumentException e) {
            log.warn("Unexpected function type=" + configuration.getMaskingFunction(), e);
            return Optional.empty();
        }
    }

    /**
     * Selects the extra parameters for the configured masking function; functions not listed here
     * get an empty list and so an empty joined string.
     */
    private List<Object> getExtraParams() {
        switch (configuration.getMaskingFunction()) {
            case GENERATE_BETWEEN_NUMERIC:
                return asList(configuration.getMinValue(), configuration.getMaxValue());
            case BETWEEN_INDEXES_KEEP:
            case BETWEEN_INDEXES_REMOVE:
                return asList(configuration.getFromIndex(), configuration.getEndIndex());
            case BETWEEN_INDEXES_REPLACE:
                return asList(configuration.getFromIndex(), configuration.getEndIndex(), configuration.getNewValue());
            case REPLACE_ALL:
            case REPLACE_NUMERIC:
            case REPLACE_CHARACTERS:
                return asList(configuration.getNewValue());
            case REPLACE_FIRST_CHARS:
            case REPLACE_LAST_CHARS:
                return asList(configuration.getNumberOfCharacter(), configuration.getNewValue());
            case GENERATE_FROM_PATTERN:
                return asList(configuration.getCharacterPattern());
            case KEEP_FIRST_AND_GENERATE:
            case KEEP_LAST_AND_GENERATE:
                return asList(configuration.getNumberOfDigits());
            case NUMERIC_VARIANCE:
                return asList(configuration.getMaxVariation());
            case DATE_VARIANCE:
                return asList(configuration.getDateMaxVariation());
            default:
                return emptyList();
        }
    }

}
