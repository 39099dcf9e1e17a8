/*
 * Collects per-record quality codes keyed by field path and then by tag, where "native" and
 * "semantic" hold type checks and any other tag is a rule id. Callers record codes with the update
 * methods, then read a combined verdict or the type and rule parts separately. Codes are 1 valid,
 * 0 blank or not applicable, -1 invalid, and -2 for a rule with no usable result. Only rule
 * entries can hold -2, because the type setters reject anything outside -1..1.
 */
package org.talend.components.common.dq.processors.validation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RecordQualityInfo {

    private static final String NATIVE_TAG = "native";

    private static final String SEMANTIC_TAG = "semantic";

    /**
     * Field path to (tag to quality). Inner maps are created on first update, and a later update
     * of the same tag overwrites the earlier value.
     */
    private final Map<String, Map<String, Integer>> validationInfo = new HashMap<>();

    /**
     * Returns the map's live key view, so it reflects later updates.
     */
    public Collection<String> fieldPaths() {
        return this.validationInfo.keySet();
    }

    public void updateNativeQuality(String fieldPath, Integer quality) {
        ensureQuality(quality);
        updateQuality(fieldPath, NATIVE_TAG, quality);
    }

    public void updateSemanticQuality(String fieldPath, Integer quality) {
        ensureQuality(quality);
        updateQuality(fieldPath, SEMANTIC_TAG, quality);
    }

    public int getNativeQuality(String fieldPath) {
        return getQuality(fieldPath, NATIVE_TAG);
    }

    public int getSemanticQuality(String fieldPath) {
        return getQuality(fieldPath, SEMANTIC_TAG);
    }

    /**
     * Not range-checked, so the -2 code from DqRulesUtils can be stored here.
     */
    public void updateRuleQuality(String fieldPath, String ruleId, Integer quality) {
        updateQuality(fieldPath, ruleId, quality);
    }

    public Map<String, Integer> getRulesQuality(String fieldPath) {
        return getRulesQuality(validationInfoMap(fieldPath));
    }

    public int computeQuality(String fieldPath) {
        return computeQualityForField(validationInfoMap(fieldPath));
    }

    /**
     * An unknown path yields an empty immutable map, so computeQuality on that path throws
     * IllegalStateException.
     */
    public Map<String, Integer> validationInfoMap(String fieldPath) {
        return this.validationInfo.getOrDefault(fieldPath, Collections.emptyMap());
    }

    /**
     * Builds a new map eagerly over all fields, so one field holding only rule entries makes the
     * whole call throw.
     */
    public Iterable<? extends Map.Entry<String, Integer>> getFieldsQualities() {
        return getFieldsQualities(this::computeQualityForField);
    }

    public Iterable<? extends Map.Entry<String, Integer>> getFieldsTypeQualities() {
        return getFieldsQualities(this::getTypeQuality);
    }

    public Iterable<? extends Map.Entry<String, Map<String, Integer>>> getFieldsRuleQualities() {
        return getFieldsQualities(this::getRulesQuality);
    }

    private <T> Iterable<? extends Map.Entry<String, T>> getFieldsQualities(Function<Map<String, Integer>, T> func) {
        return this.validationInfo //
                .entrySet() //
                .stream() //
                .collect(Collectors.toMap( //
                        Map.Entry::getKey, //
                        entry -> func.apply(entry.getValue()))) //
                .entrySet();
    }

    private void ensureQuality(int quality) {
        if (quality < -1 || quality > 1) {
            throw new IllegalArgumentException("Quality value should be 1, 0, or -1");
        }
    }

    private void updateQuality(String fieldPath, String tag, Integer quality) {
        this.validationInfo //
                .computeIfAbsent(fieldPath, k -> new HashMap<>()) //
                .put(tag, quality);
    }

    private int getQuality(String fieldPath, String tag) {
        return validationInfoMap(fieldPath).getOrDefault(tag, 0);
    }

    /**
     * Worked cases: {native:1, r1:-2} gives -1; {native:0, semantic:0} gives 0; {native:0,
     * semantic:1} gives 1; {semantic:1, r1:0} gives 1. Any -1 or -2 wins, and rule entries of 0 or
     * 1 never change the type-based result.
     */
    private int computeQualityForField(Map<String, Integer> fieldValidationInfo) {
        if (!fieldValidationInfo.containsKey(SEMANTIC_TAG) && !fieldValidationInfo.containsKey(NATIVE_TAG)) {
            throw new IllegalStateException("At least one native or semantic quality should exist.");
        }
        boolean hasInvalidQualities = fieldValidationInfo.containsValue(-1);
        boolean hasNonExecutableRules = fieldValidationInfo.containsValue(-2);
        if (hasInvalidQualities || hasNonExecutableRules) {
            return -1;
        }
        boolean isBlankType = fieldValidationInfo.getOrDefault(SEMANTIC_TAG, 0) == 0
                && fieldValidationInfo.getOrDefault(NATIVE_TAG, 0) == 0;
        return isBlankType ? 0 : 1;
    }

    private Map<String, Integer> getRulesQuality(Map<String, Integer> fieldValidationInfo) {
        return fieldValidationInfo.entrySet() //
                .stream() //
                .filter(entry -> !entry.getKey().equals(SEMANTIC_TAG) && !entry.getKey().equals(NATIVE_TAG)) //
                .collect(Collectors.toMap( //
                        Map.Entry::getKey, //
                        Map.Entry::getValue //
                ));
    }

    /**
     * Returns the value of whichever type tag the map's iteration yields first, or 0 when neither
     * tag is present.
     */
    private int getTypeQuality(Map<String, Integer> fieldValidationInfo) {
        return fieldValidationInfo //
                .entrySet() //
                .stream() //
                .filter(entry -> entry.getKey().equals(SEMANTIC_TAG) || entry.getKey().equals(NATIVE_TAG)) //
                .findFirst() //
                .map(Map.Entry::getValue) //
                .orElse(0);
    }

    /**
     * Replace field path by the subfield path (semantic) when it exists.
     */
    public String updateSemanticWithNullIfExist(Collection<String> validationInfoKeys, String field) {
        Optional<String> possibleFieldKey = Optional.empty();
        if (field.contains(".")) {
            // A copy is needed because field is reassigned below, and lambdas may only capture
            // effectively final variables.
            String finalField = field;
            possibleFieldKey = validationInfoKeys //
                    .stream() //
                    .filter(key -> key.contains(".")) //
                    .filter(key -> !key.equals(finalField)) //
                    .filter(key -> {
                        String possibleMatchPartOfKey = key.substring(0, key.indexOf("."));
                        String possibleMatchPartOfFieldInRule = finalField.substring(0, finalField.indexOf("."));
                        return possibleMatchPartOfKey.equals(possibleMatchPartOfFieldInRule);
                    }) //
                    .findFirst();
        }
        if (possibleFieldKey.isPresent()) {
            field = possibleFieldKey.get();
        }
        return field;
    }
}
