/*
 * Walks an Avro value and its schema together, building a path string for every leaf. Record
 * fields are joined through AvroUtils.itemId, array indexes and map keys are wrapped in brackets,
 * and the chosen union branch's name is appended as another itemId segment.
 * constructRecordFromSchemaByFunction rebuilds a value shaped like the input under a parallel
 * result schema, putting the record returned by toRecord for each leaf path in place of that leaf.
 * applyFunctionOnLeaf uses the same traversal to hand each leaf to a consumer, so both produce
 * identical paths. Smaller helpers resolve top-level field positions, read values at those
 * positions and map top-level names to leaf paths.
 */
package org.talend.components.common.dq.processors.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.util.Utf8;
import org.talend.dataquality.common.util.AvroUtils;

public class AvroUtil {

    // TOOLS
    public static String itemIdArrayMap(String prefix, String itemIndex) {
        return prefix + '[' + itemIndex + ']';
    }

    /**
     * Retrieves the path of the parent item.
     * 
     * @param fieldPath The path of the current item.
     * @return The path without its trailing index, or the given path when it has none.
     */
    public static String getContainerFieldPath(String fieldPath) {
        // Strips only the last bracket group: "a.tags[2]" becomes "a.tags", "x[1][2]" becomes
        // "x[1]", and "a.tags" is returned unchanged.
        return fieldPath.endsWith("]") ? fieldPath.substring(0, fieldPath.lastIndexOf('[')) : fieldPath;
    }

    /**
     * The result schema must be a RECORD that mirrors the input schema level by level. Only leaves
     * differ, since each leaf becomes whatever toRecord returns for its path.
     */
    public static GenericRecord constructRecordFromSchemaByFunction(IndexedRecord record, Schema resultSchema,
            Function<String, GenericRecord> toRecord) {
        Objects.requireNonNull(record, "Input record should not be null.");
        Objects.requireNonNull(resultSchema, "Input resultSchema should not be null.");
        if (!resultSchema.getType().equals(Schema.Type.RECORD)) {
            throw new IllegalArgumentException("The resultSchema should be of type RECORD");
        }
        return (GenericRecord) constructItem("", record, record.getSchema(), resultSchema, toRecord);
    }

    /**
     * Dispatches on the input item's schema and recurses with the matching sub-schema of the
     * result schema at the same depth.
     */
    private static Object constructItem(String fieldPath, Object item, Schema itemSchema, Schema resultSchema,
            Function<String, GenericRecord> toRecord) {
        switch (itemSchema.getType()) {
        case RECORD:
            // build same structure as itemSchema from result schema
            IndexedRecord record = (GenericRecord) item;
            GenericRecord resultRecord = new GenericData.Record(resultSchema);
            Schema schema = record.getSchema();
            for (Schema.Field field : schema.getFields()) {
                String subFieldPath = AvroUtils.itemId(fieldPath, field.name());
                // The result field is looked up by the input field's name, so the result schema
                // must declare a field of the same name for every input field.
                Schema fieldResultSchema = resultRecord.getSchema().getField(field.name()).schema();
                Object semRecord = constructItem(subFieldPath, record.get(field.pos()), field.schema(), fieldResultSchema,
                        toRecord);
                resultRecord.put(field.name(), semRecord);
            }
            return resultRecord;
        case ARRAY:
            List<Object> resultArray = new ArrayList<>();
            for (int i = 0; i < ((List<?>) item).size(); i++) {
                String elementPath = itemIdArrayMap(fieldPath, Integer.toString(i));
                Object elementValue = constructItem(elementPath, ((List<?>) item).get(i), itemSchema.getElementType(),
                        resultSchema.getElementType(), toRecord);
                resultArray.add(elementValue);
            }
            // Element results are wrapped in a GenericData.Array typed by the result array schema,
            // keeping the input order.
            return new GenericData.Array(resultSchema, resultArray);
        case MAP:
            // Keys are stringified for both the path and the new map, and a plain HashMap is
            // returned instead of an Avro-specific container.
            Map<String, Object> resultMap = new HashMap<>();
            for (Map.Entry<?, ?> itemValue : ((Map<?, ?>) item).entrySet()) {
                String valuePath = itemIdArrayMap(fieldPath, itemValue.getKey().toString());
                Object valueElement = constructItem(valuePath, itemValue.getValue(), itemSchema.getValueType(),
                        resultSchema.getValueType(), toRecord);
                resultMap.put(itemValue.getKey().toString(), valueElement);
            }
            return resultMap;
        case UNION:
            // resolveUnion picks the branch index matching the runtime value, for example the NULL
            // branch for a null value. The result branch is then chosen by the same name. If no
            // result branch has that name, null is passed down, which the leaf cases tolerate
            // because they never read the result schema.
            int typeIdx = new GenericData().resolveUnion(itemSchema, item);
            Schema actualItemSchema = itemSchema.getTypes().get(typeIdx);
            // try to use the same type as the type of the given field
            Schema actualResultSchema = resultSchema.getTypes().stream()
                    .filter(type -> type.getName().equals(actualItemSchema.getName())).findFirst().orElse(null);
            return constructItem(AvroUtils.itemId(fieldPath, actualItemSchema.getName()), item, actualItemSchema, actualResultSchema,
                    toRecord);
        case ENUM:
        case FIXED:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
        case NULL:
            // The input value itself is discarded. The leaf is replaced by the record toRecord
            // returns for its path.
            return toRecord.apply(fieldPath);
        default:
            throw new IllegalStateException("Unexpected Avro Schema type: " + itemSchema.getType());
        }
    }

    /**
     * Applies a function on leaf schema of a given schema
     * 
     * @param record An Avro indexed record.
     * @param consumer A function that applies on the value and schema.
     */
    public static void applyFunctionOnLeaf(IndexedRecord record, TriConsumer<String, Schema, Object> consumer) {
        Objects.requireNonNull(record, "Input record should not be null.");
        applyFunctionOnLeaf("", record, record.getSchema(), consumer);
    }

    private static void applyFunctionOnLeaf(String fieldPath, Object item, Schema itemSchema,
            TriConsumer<String, Schema, Object> consumer) {
        switch (itemSchema.getType()) {
        case RECORD:
            IndexedRecord record = (GenericRecord) item;
            for (Schema.Field field : record.getSchema().getFields()) {
                applyFunctionOnLeaf(AvroUtils.itemId(fieldPath, field.name()), record.get(field.pos()), field.schema(), consumer);
            }
            break;
        case ARRAY:
            List<?> itemList = (List<?>) item;
            for (int i = 0; i < itemList.size(); i++) {
                String elementPath = itemIdArrayMap(fieldPath, Integer.toString(i));
                applyFunctionOnLeaf(elementPath, itemList.get(i), itemSchema.getElementType(), consumer);
            }
            break;
        case MAP:
            Map<?, ?> itemMap = (Map<?, ?>) item;
            for (Map.Entry<?, ?> itemValue : itemMap.entrySet()) {
                String valuePath = itemIdArrayMap(fieldPath, itemValue.getKey().toString());
                applyFunctionOnLeaf(valuePath, itemValue.getValue(), itemSchema.getValueType(), consumer);
            }
            break;
        case UNION:
            int typeIdx = new GenericData().resolveUnion(itemSchema, item);
            List<Schema> unionSchemas = itemSchema.getTypes();
            Schema realItemSchema = unionSchemas.get(typeIdx);
            applyFunctionOnLeaf(AvroUtils.itemId(fieldPath, realItemSchema.getName()), item, realItemSchema, consumer);
            break;
        case ENUM:
        case FIXED:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
        case NULL:
            consumer.accept(fieldPath, itemSchema, item);
            break;
        default:
            throw new IllegalStateException("Unexpected Avro Schema type: " + itemSchema.getType());
        }
    }

    /**
     * Only top-level fields are considered. A name absent from the schema yields -1 at its
     * position, so with fields [id, name], ["name", "age"] gives [1, -1].
     */
    public static List<Integer> getFieldsIndexes(Schema schema, List<String> fieldsNames) {
        List<String> names = schema.getFields() //
                .stream() //
                .map(Schema.Field::name) //
                .collect(Collectors.toList());
        return fieldsNames //
                .stream() //
                .map(names::indexOf) //
                .collect(Collectors.toList());
    }

    /**
     * Utf8 values are turned into String so callers can compare them with ordinary strings; other
     * values pass through as stored.
     */
    public static Object[] extractValuesAt(IndexedRecord indexedRecord, List<Integer> fieldsIndexes) {
        return fieldsIndexes //
                .stream() //
                .map(indexedRecord::get) //
                .map(o -> o instanceof Utf8 ? o.toString() : o) //
                .toArray();
    }

    /**
     * Leaves whose schema is NULL are skipped, so a nullable union contributes only its non-null
     * branch. The key is the path text before the first dot, so "city.string" is stored under
     * "city". When several paths share that prefix, the last one visited overwrites earlier ones.
     */
    public static Map<String, String> mapFieldsNameToFieldsPath(Schema schema) {
        Map<String, String> fieldNameMapping = new HashMap<>();
        AvroUtils.applyFunctionOnFields(schema, "", (fieldSchema, fieldPath) -> {
            if (Schema.Type.NULL == fieldSchema.getType()) {
                return;
            }
            String fieldName = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.indexOf(".")) : fieldPath;
            fieldNameMapping.put(fieldName, fieldPath);
        });
        return fieldNameMapping;
    }

}
