/*
 * Writes field type discovery results into a dereferenced copy of an Avro schema. For each field
 * path, the semantic and native column counters (with union "null" counts merged in) are rescored.
 * Their results then become field props: a chosen semantic type, a native type, forced flags and
 * the full matching aggregates. Props from a previous discovery schema supply the per-field forced
 * flags and types, and these win over discovered ones. A forced semantic type is kept only while
 * the dictionary snapshot still knows it; otherwise the top matching is used if it reaches a
 * threshold scaled to the share of non-empty values.
 */
package org.talend.components.common.dq.processors.discovery;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.components.common.dq.constants.DiscoveryPropNames;
import org.talend.components.common.dq.processors.discovery.counters.ColumnCounter;
import org.talend.components.common.dq.processors.discovery.counters.MatchingCounter;
import org.talend.components.common.dq.processors.discovery.counters.NativeCounter;
import org.talend.components.common.dq.processors.discovery.counters.SemanticCounter;
import org.talend.components.common.dq.util.AvroUtil;
import org.talend.dataquality.common.util.AvroUtils;
import org.talend.dataquality.semantic.recognizer.CategoryFrequency;
import org.talend.dataquality.semantic.recognizer.CategoryHelper;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.statistics.type.DataTypeEnum;

public class SchemaEnricher {

    /**
     * Lists every prop this class writes, so results of an earlier run are removed from the
     * working schema and replaced rather than mixed with new ones.
     */
    private static final List<String> DISCOVERY_PROPS = Arrays.asList(DiscoveryPropNames.SEMANTIC_TYPE,
            DiscoveryPropNames.SEMANTIC_TYPE_LABEL, DiscoveryPropNames.SEMANTIC_TYPE_ID, DiscoveryPropNames.IS_SEMANTIC_FORCED,
            DiscoveryPropNames.NATIVE_TYPE, DiscoveryPropNames.IS_NATIVE_FORCED, DiscoveryPropNames.SEMANTIC_AGGREGATE,
            DiscoveryPropNames.NATIVE_AGGREGATE);

    /**
     * @param schema              schema of the data with discovery stats
     * @param inputSemanticCounter semantic counter of the new stats
     * @param inputNativeCounter   native counter of the new stats
     * @param discoverySchema     existing output schema, storing forced types, etc
     * @param discoveryThreshold  score minimum score required to set a semantic domain on a fields
     * @param dictionarySnapshot  current loaded dictionary
     * @return enriched schema
     */
    public static Schema addDiscoveryProps(Schema schema, SemanticCounter inputSemanticCounter, NativeCounter inputNativeCounter,
            Schema discoverySchema, double discoveryThreshold, DictionarySnapshot dictionarySnapshot) {
        // Null-branch counts of union fields are merged into their companion columns before any
        // lookup by field path; see NativeCounter.mergeNulls.
        SemanticCounter semanticCounter = inputSemanticCounter.mergeNulls();
        NativeCounter nativeCounter = inputNativeCounter.mergeNulls();
        Schema dereferencedSchema = AvroUtils.copySchema(AvroUtils.dereferencing(schema));
        Schema enrichedSchema = AvroUtils.cleanSchema(dereferencedSchema, DISCOVERY_PROPS);
        // With no previous discovery schema, every field falls back to the defaults below;
        // otherwise previous props are looked up by field path.
        Map<String, Object> discoverySchemaProps = discoverySchema == null ? Collections.emptyMap()
                : AvroUtils.extractAllProperties(discoverySchema);
        // Defaults for fields with no previous props: neither the semantic nor the native type is
        // forced.
        Map<String, Object> defaultDiscoverySchemaProps = new HashMap<>();
        defaultDiscoverySchemaProps.put(DiscoveryPropNames.IS_SEMANTIC_FORCED, false);
        defaultDiscoverySchemaProps.put(DiscoveryPropNames.IS_NATIVE_FORCED, false);
        // Visits each field with its dotted path, starting from an empty prefix; props are added
        // onto each field schema of enrichedSchema in place.
        AvroUtils.applyFunctionOnFields(enrichedSchema, "", (fieldSchema, fieldPath) -> {
            // Null-typed union branches get no props of their own; their counts are read through
            // the companion branch.
            if (Schema.Type.NULL == fieldSchema.getType()) {
                return;
            }
            ColumnCounter semanticFieldResultsTemp = semanticCounter.getColumnCounter(fieldPath);
            ColumnCounter nativeFieldResultsTemp = nativeCounter.getColumnCounter(fieldPath);
            // Example: if "user.email.string" has no counts, the counters of "user.email.null" are
            // used instead; a path without a dot falls back to just "null".
            if (semanticFieldResultsTemp.getTotal() == 0 && nativeFieldResultsTemp.getTotal() == 0) {
                // mutiple types possible for the field, search for the companion "null" type
                String nullFieldName = fieldPath.substring(0, fieldPath.lastIndexOf('.') + 1) + "null";
                semanticFieldResultsTemp = semanticCounter.getColumnCounter(nullFieldName);
                nativeFieldResultsTemp = nativeCounter.getColumnCounter(nullFieldName);
            }
            ColumnCounter semanticFieldResults = semanticFieldResultsTemp;
            ColumnCounter nativeFieldResults = nativeFieldResultsTemp;

            // recompute the scores because they are weitghtened by the domain occurrence compared to the parent domain's
            String baseFieldPath = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.lastIndexOf('.')) : fieldPath;
            CategoryHelper helper = CategoryHelper.getInstance();
            // Scores are set on the counter's own MatchingCounter objects, and the sorted lists
            // taken later hold those same objects, so this must run before the type choices below.
            semanticFieldResults.getMatchingList()
                    .forEach(m -> m.setScore(helper.computeAdjustedScore(m.getCategoryName(), baseFieldPath, m.getCount(),
                            semanticFieldResults.getTotal())));
            // Native scores use the plain count-to-total score, with no category adjustment.
            nativeFieldResults.getMatchingList()
                    .forEach(m -> m.setScore(helper.computeScore(m.getCount(), nativeFieldResults.getTotal())));

            // Previous props for this exact path, or the all-not-forced defaults.
            Map<String, Object> prevFieldProps = (Map<String, Object>) discoverySchemaProps.getOrDefault(fieldPath,
                    defaultDiscoverySchemaProps);
            addSemanticProps(fieldSchema, semanticFieldResults, nativeFieldResults, prevFieldProps, discoveryThreshold,
                    dictionarySnapshot);
            addNativeProps(fieldSchema, nativeFieldResults, prevFieldProps);
            addMatchings(fieldSchema, semanticFieldResults, nativeFieldResults);
        });
        return enrichedSchema;
    }

    private static void addSemanticProps(Schema fieldSchema, ColumnCounter semanticFieldResults,
            ColumnCounter nativeFieldResults, Map<String, Object> prevFieldProps, double discoveryThreshold,
            DictionarySnapshot dictionarySnapshot) {
        List<MatchingCounter> semanticMatchings = semanticFieldResults.getMatchingListSorted();
        List<MatchingCounter> nativeMatchings = nativeFieldResults.getMatchingListSorted();
        // The threshold is scaled by the share of non-empty values. Example: threshold 0.5 with
        // 100 values, of which 20 are EMPTY, gives 0.5 * 80 / 100 = 0.4, so empty values don't
        // count against a semantic type.
        long totalValues = nativeFieldResults.getTotal();
        long nbNonEmpty = totalValues - getNbEmptyValues(nativeMatchings);
        double fieldDiscoveryThreshold = discoveryThreshold * nbNonEmpty / totalValues;
        String dqType, dqTypeId;
        // A missing forced flag reads as false. A forced type whose name the dictionary no longer
        // lists falls through to discovery as if nothing had been forced.
        boolean isForced = (Boolean) prevFieldProps.getOrDefault(DiscoveryPropNames.IS_SEMANTIC_FORCED, false);
        if (isForced && hasValidSemanticType(prevFieldProps, dictionarySnapshot)) {
            // keep the forced semantic type
            dqType = (String) prevFieldProps.getOrDefault(DiscoveryPropNames.SEMANTIC_TYPE, ""); //$NON-NLS-1$
            dqTypeId = (String) prevFieldProps.getOrDefault(DiscoveryPropNames.SEMANTIC_TYPE_ID, ""); //$NON-NLS-1$
        } else if (!semanticMatchings.isEmpty() && !(semanticMatchings.get(0).getScore() < fieldDiscoveryThreshold)) {
            // use discovered semantic type if its score is high enough
            dqType = semanticMatchings.get(0).getCategoryName();
            // Takes the first matching of the descending sort; because the test is "not below", a
            // score equal to the threshold is accepted.
            dqTypeId = semanticMatchings.get(0).getCategoryId();
            isForced = false;
        } else {
            // set domain to empty string if no score is found to be high enough and no domain was forced previously
            dqTypeId = ""; //$NON-NLS-1$
            dqType = ""; //$NON-NLS-1$
            isForced = false;
        }
        // The type and its label receive the same category name.
        fieldSchema.addProp(DiscoveryPropNames.SEMANTIC_TYPE, dqType);
        fieldSchema.addProp(DiscoveryPropNames.SEMANTIC_TYPE_LABEL, dqType);
        fieldSchema.addProp(DiscoveryPropNames.SEMANTIC_TYPE_ID, dqTypeId);
        fieldSchema.addProp(DiscoveryPropNames.IS_SEMANTIC_FORCED, isForced);
    }

    /**
     * A forced type is kept only while its name is still found in the loaded dictionary.
     */
    private static boolean hasValidSemanticType(Map<String, Object> dqProps, DictionarySnapshot dictionarySnapshot) {
        // A missing type name is looked up as an empty string.
        String dqType = (String) dqProps.getOrDefault(DiscoveryPropNames.SEMANTIC_TYPE, ""); //$NON-NLS-1$
        return dictionarySnapshot.findCategoryMetadataByName(dqType).isPresent();
    }

    private static void addNativeProps(Schema fieldSchema, ColumnCounter nativeFieldResults, Map<String, Object> prevFieldProps) {
        List<MatchingCounter> nativeMatchings = nativeFieldResults.getMatchingListSorted();
        // A forced native type needs no dictionary check and is kept as stored, defaulting to an
        // empty string; otherwise the type is suggested from the matchings.
        boolean isNativeForced = (Boolean) prevFieldProps.getOrDefault(DiscoveryPropNames.IS_NATIVE_FORCED, false);
        String nativeDqType = isNativeForced ? (String) prevFieldProps.getOrDefault(DiscoveryPropNames.NATIVE_TYPE, "") //$NON-NLS-1$
                : getSuggestedNativeDqType(nativeMatchings, fieldSchema);
        fieldSchema.addProp(DiscoveryPropNames.NATIVE_TYPE, nativeDqType);
        fieldSchema.addProp(DiscoveryPropNames.IS_NATIVE_FORCED, isNativeForced);
    }

    /**
     * Stores the sorted matchings, with their recomputed scores and the column total, as aggregate
     * maps under the semantic and native aggregate props.
     */
    private static void addMatchings(Schema fieldSchema, ColumnCounter semanticFieldResults, ColumnCounter nativeFieldResults) {
        List<MatchingCounter> semanticMatchings = semanticFieldResults.getMatchingListSorted();
        List<MatchingCounter> nativeMatchings = nativeFieldResults.getMatchingListSorted();
        fieldSchema.addProp(DiscoveryPropNames.SEMANTIC_AGGREGATE,
                SemanticCounter.matchingCountersAsProps(semanticMatchings, semanticFieldResults.getTotal()));
        fieldSchema.addProp(DiscoveryPropNames.NATIVE_AGGREGATE,
                NativeCounter.matchingCountersAsProps(nativeMatchings, nativeFieldResults.getTotal()));
    }

    /**
     * Count of the EMPTY native matching, or 0 when no value was empty.
     */
    private static long getNbEmptyValues(List<MatchingCounter> nativeMatchings) {
        return nativeMatchings.stream().filter(mc -> DataTypeEnum.EMPTY.name().equals(mc.getCategoryName())).findFirst()
                .map(CategoryFrequency::getCount).orElse(0L);
    }

    /**
     * Returns an empty string when nothing matched. Otherwise it returns the first non-EMPTY type
     * in sorted order, and if only EMPTY matched, the type mapped from the field's Avro schema;
     * that mapping is evaluated for every non-empty list, because orElse takes a value.
     */
    private static String getSuggestedNativeDqType(List<MatchingCounter> nativeMatchings, Schema fieldSchema) {
        if (nativeMatchings.isEmpty()) {
            return "";
        } else {
            return nativeMatchings.stream().map(CategoryFrequency::getCategoryName)
                    .filter(name -> !DataTypeEnum.EMPTY.name().equals(name)).findFirst()
                    .orElse(AvroUtil.avroTypeToDqDataType(fieldSchema).name());
        }
    }

}
