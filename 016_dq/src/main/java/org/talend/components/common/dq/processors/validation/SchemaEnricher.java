/*
 * Writes field-level and global quality aggregates into an Avro schema as props, then returns a
 * fresh copy. The counter is first aggregated. If a set of validated fields is given, quality
 * already stored on the schema is restored for fields outside that set. The listed quality props
 * are cleared, and each field's counter is attached to its schema node. A field nested in a record
 * with no counter of its own falls back to a "<parent>.null" counter. The global aggregate and the
 * rule bindings are added last at root level.
 */
package org.talend.components.common.dq.processors.validation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.talend.components.common.dq.processors.validation.counters.FieldQualityCounter;
import org.talend.components.common.dq.processors.validation.counters.FieldsQualityCounter;
import org.talend.components.common.dq.processors.validation.counters.QualityCounter;
import org.talend.components.common.dq.processors.validation.counters.RuleQualityCounter;
import org.talend.dataquality.common.util.AvroUtils;

public class SchemaEnricher {

    public static Schema addValidationProps(Schema schema, FieldsQualityCounter fieldsQualityCounter,
            boolean onlyAggregatedResults, Set<String> fields, List<DqRuleBinding> rulesBindings) {
        // The aggregated counter, not the one passed in, is the source for every prop written
        // below, including the global aggregate.
        FieldsQualityCounter counter = fieldsQualityCounter.aggregateContainersTypeCounters().aggregateNullValues();
        // A null set means every field was validated in this pass, so no earlier quality needs
        // restoring.
        if (fields != null) {
            updateCounterWithPreviousQuality(schema, counter, fields);
        }
        // These are exactly the keys written later in this method. They go through cleanSchema
        // before any addProp, because Avro's addProp refuses to replace an existing key with a
        // different value.
        Schema enrichedSchema = AvroUtils.cleanSchema(schema, Arrays.asList(
                "talend.component.qualityAggregate",
                "talend.component.qualityAggregate.type",
                "talend.component.qualityAggregate.rules",
                "talend.component.globalQuality",
                "talend.component.dqRules.bindings"
        ));
        // Aggregated-only output has no "OriginalData" wrapper, so the whole schema holds the data
        // fields. Otherwise quality is attached inside the "OriginalData" branch.
        Schema originalDataSchema = onlyAggregatedResults ? enrichedSchema : enrichedSchema.getField("OriginalData").schema();
        AvroUtils.applyFunctionOnFields(originalDataSchema, "", (fieldSchema, fieldPath) -> {
            FieldQualityCounter fieldQualityCounter = counter.getFieldQualityCounter(fieldPath);
            if (fieldQualityCounter == null && Schema.Type.NULL != fieldSchema.getType() && fieldPath.contains(".")) { // not found and not null and in record (not root)
                // Only the first path segment is kept. For example, "address.city" and
                // "address.geo.lat" both fall back to "address.null".
                String companionFieldName = fieldPath.substring(0, fieldPath.indexOf('.')) + ".null";
                fieldQualityCounter = counter.getFieldQualityCounter(companionFieldName);
            }
            if (fieldQualityCounter != null) { // nothing must be added if no validation is run
                fieldSchema.addProp("talend.component.qualityAggregate", fieldQualityCounter.combinedQualityAsMap());
                if (fieldQualityCounter.hasRulesQuality()) { // rules properties are only embedded when rules were run
                    fieldSchema.addProp("talend.component.qualityAggregate.type", fieldQualityCounter.typeQualityAsMap());
                    fieldSchema.addProp("talend.component.qualityAggregate.rules", fieldQualityCounter.dqRulesAsMap());
                }
            }
        });
        // Covers every counter in the aggregated counter, including those restored from earlier
        // props, so fields skipped in this pass still weigh on the global quality.
        enrichedSchema.addProp("talend.component.globalQuality", counter.aggregateFieldsQuality().combinedQualityAsMap());
        if (rulesBindings != null) {
            // convertValue turns the bindings into plain lists and maps that Avro can store as a
            // JSON prop. The Object cast selects addProp(String, Object) rather than the String
            // overload.
            enrichedSchema.addProp("talend.component.dqRules.bindings", (Object) new ObjectMapper().convertValue(rulesBindings, List.class));
        }
        return AvroUtils.copySchema(enrichedSchema); // copy schema to forget old props values
    }

    /**
     * Restores counters from quality props already on "OriginalData" for fields outside the set
     * validated now, so the global aggregate still covers them. Without the "OriginalData"
     * wrapper, the schema itself is read.
     */
    private static void updateCounterWithPreviousQuality(Schema schema, FieldsQualityCounter counter, Set<String> fields) {
        Schema.Field originalDataField = schema.getField("OriginalData");
        Schema originalDataSchema = originalDataField != null ? originalDataField.schema() : schema;
        Map<String, Object> combinedQualityProp = AvroUtils.extractProperties(originalDataSchema,
                "talend.component.qualityAggregate");
        Map<String, Object> typeQualityProp = AvroUtils.extractProperties(originalDataSchema,
                "talend.component.qualityAggregate.type");
        Map<String, Object> rulesQualityProp = AvroUtils.extractProperties(originalDataSchema,
                "talend.component.qualityAggregate.rules");

        // Only the combined prop drives the loop. A field with type or rules props but no combined
        // prop is not restored.
        for (Map.Entry<String, Object> entry : combinedQualityProp.entrySet()) {
            // Fields validated in this pass are skipped, because their fresh counts must not be
            // overwritten by old ones.
            if (!fields.contains(entry.getKey())) {
                QualityCounter combinedQuality = QualityCounter.fromMap((Map<String, Integer>) entry.getValue());
                // The type and rules props are written only when rules ran, so a missing entry
                // gives an empty counter rather than a failure.
                QualityCounter typeQuality = typeQualityProp.containsKey(entry.getKey())
                        ? QualityCounter.fromMap((Map<String, Integer>) typeQualityProp.get(entry.getKey()))
                        : new QualityCounter();
                Map<String, RuleQualityCounter> rulesQuality = rulesQualityProp.containsKey(entry.getKey())
                        ? FieldQualityCounter.dqRulesQualityFromMap((Map<String, Map<String, Integer>>) rulesQualityProp.get(entry.getKey()))
                        : new HashMap<>();
                FieldQualityCounter fieldQualityCounter = new FieldQualityCounter(combinedQuality, typeQuality, rulesQuality);
                // Replaces any counter already held under this path.
                counter.setFieldQualityCounter(entry.getKey(), fieldQualityCounter);
            }
        }
    }
}
