/*
 * Scores the quality of each Avro record field by field and keeps running counts for the whole
 * stream. initializeOnce inspects the first schema and picks a mode. Plain records are validated
 * and wrapped into a "DataWithValidation" record that pairs "OriginalData" with a parallel
 * "ValidationData" tree. Records already wrapped are re-scored on a deep copy, updating their
 * existing quality leaves. Each field's expected type comes from schema props and selects either a
 * native check by NativeQualityHelper or a semantic check by CommonQualityAnalyzer. Optional DQ
 * rules run per record through a ValidationRuleExecutor. Calls must follow the order constructor,
 * initializeOnce, initialize, then processElement, because validate writes into
 * fieldsQualityCounter.
 */
package org.talend.components.common.dq.processors.validation;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.common.dq.DqRulesProvider;
import org.talend.components.common.dq.processors.validation.counters.FieldsQualityCounter;
import org.talend.dataquality.common.util.AvroUtils;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.dataquality.semantic.statistics.CommonQualityAnalyzer;
import org.talend.dataquality.statistics.type.DataTypeEnum;
import org.talend.trr.runtime.Rule;
import org.talend.trr.runtime.exception.RuleExecutionException;
import org.talend.trr.runtime.model.DataType;
import org.talend.trr.runtime.model.Parameter;
import org.talend.trr.runtime.model.Variable;
import org.talend.trr.runtime.util.VariableUtils;
import org.talend.trr.runtime.validation.ValidationRuleExecutionResult;
import org.talend.trr.runtime.validation.ValidationRuleExecutor;

import wandou.avpath.package$;

public class ValidationAnalyzer {

    /**
     * Leaf schema holding one field's scores: the combined quality, the semantic and native
     * scores, and a map from rule instantiation id to that rule's score. buildValidationRecordLeaf
     * fills it, and initializeOnce uses it as the leaf of qualitySchema.
     */
    private static final Schema fieldQualitySchema = SchemaBuilder.record("quality_md").fields()
            .requiredInt("quality")
            .requiredInt("semantic")
            .requiredInt("native")
            .name("dq_rules").type().map().values().intType().noDefault()
            .endRecord();
    private final NativeQualityHelper nativeQualityHelper = new NativeQualityHelper();
    protected final DictionarySnapshot dictionarySnapshot;
    /**
     * Null means every field is validated. Otherwise it holds the field paths to score, and all
     * other leaves are ignored.
     */
    private final Set<String> fields;
    /**
     * When non-null, this schema replaces the input schema as the source of type props and rule
     * columns.
     */
    private final Schema validationSchema;
    private final boolean onlyAggregatedResults;
    private final List<DqRuleBinding> dqRules;
    private CommonQualityAnalyzer commonQualityAnalyzer;
    /**
     * True when the input is not a "DataWithValidation" wrapper, meaning fresh validation rather
     * than revalidation.
     */
    private boolean isValidation;
    private Schema qualitySchema;
    private Schema originalWithQualitySchema;
    private FieldsQualityCounter fieldsQualityCounter;
    /**
     * Maps a path to its native type, or to null when the field has no declared type. Any path
     * present here is checked natively, and every other path is checked semantically.
     */
    private Map<String, DataTypeEnum> fieldNativeType;
    private Map<String, String> fieldSemanticTypeId;
    private boolean dqRulesEnabled;
    private List<String> dqRulesInstantiationId;
    private ValidationRuleExecutor validationRuleExecutor;
    /**
     * Entry i lists the field paths that receive the score of rule binding i, aligned with
     * dqRulesInstantiationId and the executor results.
     */
    private List<List<String>> rulesActionFieldsNames;
    /**
     * Record positions of the rule column fields, in the order of the executor's column names.
     */
    private List<Integer> fieldsIndexes;

    public FieldsQualityCounter getFieldsQualityCounter() {
        return fieldsQualityCounter;
    }

    public IndexedRecord processElement(IndexedRecord inputRecord) {
        IndexedRecord outputRecord;
        if (isValidation) {
            RecordQualityInfo recordQualityInfo = validate(inputRecord);
            // The counts were already added inside validate, so returning null loses no aggregate
            // data.
            if (onlyAggregatedResults) {
                return null;
            }
            outputRecord = buildValidatedRecord(inputRecord, recordQualityInfo);
        } else {
            outputRecord = revalidateRecord(inputRecord);
        }
        return outputRecord;
    }

    public void initialize() {
        // Discards all counts gathered so far. Without this call, validate fails on a null
        // counter.
        fieldsQualityCounter = new FieldsQualityCounter();
    }

    public void initializeOnce(Schema inputRecordSchema) {
        commonQualityAnalyzer = new CommonQualityAnalyzer(dictionarySnapshot, false);
        commonQualityAnalyzer.init();
        // Mode detection relies only on the exact wrapper shape tested in containsValidationData.
        isValidation = !containsValidationData(inputRecordSchema);
        // 1. compute DQ categories for each field
        Schema discoveryEnrichedSchema;
        if (this.validationSchema == null) {
            // For wrapped input, the type props are read from the data branch, not from the
            // wrapper.
            discoveryEnrichedSchema = isValidation ? inputRecordSchema : inputRecordSchema.getField("OriginalData").schema();
        } else {
            discoveryEnrichedSchema = this.validationSchema;
        }
        extractDqTypesFromSchema(discoveryEnrichedSchema);
        // 2. Create output schema for faster record building at run time
        if (isValidation) {
            // Built once so that each record's quality tree shares one schema, mirroring the input
            // with fieldQualitySchema at the leaves. Revalidation needs neither schema, since it
            // reuses the input's own.
            qualitySchema = AvroUtils.createSchemaFromLeafSchema(inputRecordSchema, fieldQualitySchema, "quality");
            originalWithQualitySchema = SchemaBuilder.record("DataWithValidation").fields()
                    .name("OriginalData").type(inputRecordSchema).noDefault()
                    .name("ValidationData").type(qualitySchema).noDefault()
                    .endRecord();
        }

        // 3. configure DQ Rules
        if (this.dqRules != null && !this.dqRules.isEmpty()) {
            try {
                initDqRules(dictionarySnapshot, discoveryEnrichedSchema, this.dqRules);
                this.dqRulesEnabled = true;
            } catch (Exception e) {
                // Any setup failure, such as an unknown rule id or a missing provider, surfaces as
                // IllegalArgumentException with the cause kept.
                throw new IllegalArgumentException("Error in DQ Rules configuration: " + e.getMessage(), e);
            }
        }
    }

    private void initDqRules(DictionarySnapshot dictionarySnapshot, Schema schema, List<DqRuleBinding> dqRules) throws RuleExecutionException {
        // Indexes every rule known to the provider by id. If the provider is absent, a
        // RuntimeException is thrown and rewrapped by the caller.
        Map<UUID, Rule> allRules = DqRulesProvider
                .getInstance()
                .orElseThrow(() -> new RuntimeException("DqRulesProvider is not initialized"))
                .getAllRules()
                .stream()
                .collect(toMap(Rule::getId, i -> i));
        // Extracted Rule Info
        List<Rule> rules = dqRules.stream()
                .map(DqRuleBinding::getRuleId)
                .map(UUID::fromString)
                .map(ruleId -> Optional.ofNullable(allRules.get(ruleId))
                        .orElseThrow(() -> new IllegalArgumentException("Rule '" + ruleId + "' is not found")))
                .collect(toList());
        // One parameter list per binding, in binding order, so index i matches rules.get(i).
        List<List<Parameter>> parameters = dqRules.stream()
                .map(DqRuleBinding::getParameters)
                .map((Function<List<DqRuleBinding.VariableMapping>, List<Parameter>>) variableMappings -> variableMappings
                        .stream()
                        .map(DqRuleBinding.VariableMapping::asParameter)
                        .collect(toList()))
                .collect(toList());
        // Column names from all bindings, de-duplicated in first-seen order. This order fixes both
        // the executor's columns and fieldsIndexes.
        List<String> columnParamNames = parameters.stream()
                .flatMap((Function<List<Parameter>, Stream<String>>) params -> params.stream()
                        .filter(Parameter::isColumn).map(Parameter::getValue))
                .distinct().collect(toList());

        // Check if field to valid by the DQ Rule are valid
        // If not, remove it from Rule list (some user field can be missing from input)
        Optional<List<DqRuleBinding>> maybeUpdatedDqRules = checkIfDiscoveryAndAvroSchemaHasChanged(schema, columnParamNames,
                dqRules);
        // The call is retried with only the bindings whose columns all exist, and the rules are
        // rebuilt from that list so indexes stay aligned. For example, bindings [A(col x), B(col
        // gone)] become [A]. The second pass finds nothing missing and continues.
        if (maybeUpdatedDqRules.isPresent()) {
            initDqRules(dictionarySnapshot, schema, maybeUpdatedDqRules.get());
            return;
        }

        // schema
        Map<String, DataType> types = DqRulesUtils.extractDataTypes(schema);

        validationRuleExecutor = new ValidationRuleExecutor(rules, dictionarySnapshot);

        validationRuleExecutor.init(
                columnParamNames,
                parameters,
                types);
        // all
        Map<String, String> fieldNameMapping = AvroUtil.mapFieldsNameToFieldsPath(schema);

        // For each execution, its ACTION-context column parameters are mapped from column name to
        // field path. These are the fields the rule's score is written to.
        rulesActionFieldsNames = (List<List<String>>) validationRuleExecutor.getExecutions()
                .stream()
                .map(e -> VariableUtils.getVars(e.getVariables(), Variable.UseContext.ACTION)
                        .stream()
                        .map(e::findColumnParameterByName).filter(Optional::isPresent).map(Optional::get)
                        .map(Parameter::getValue)
                        .map(fieldNameMapping::get)
                        .collect(toList())
                )
                .collect(toList());

        fieldsIndexes = AvroUtil.getFieldsIndexes(schema, columnParamNames);
        // Ids are taken in the same binding order as the executor results, which validate reads by
        // index.
        this.dqRulesInstantiationId = dqRules.stream().map(DqRuleBinding::getId).collect(toList());
    }

    private Optional<List<DqRuleBinding>> checkIfDiscoveryAndAvroSchemaHasChanged(Schema schema, List<String> columnParamNames,
            List<DqRuleBinding> listOfDqRules) {
        // Only top-level field names are compared.
        List<String> listOfInputColumns = schema
                .getFields()
                .stream()
                .map(field -> field.name())
                .collect(toList());

        // Despite its name, this list holds the column parameters absent from the schema.
        List<String> listOfNotMissingDqColumns = columnParamNames
                .stream()
                .filter(columnName -> !listOfInputColumns.contains(columnName))
                .collect(toList());

        // A binding survives only if none of its parameter values names an absent column.
        List<DqRuleBinding> updatedDqRules = listOfDqRules.stream()
                .filter(rule -> rule.getParameters().stream().filter(variableMapping -> listOfNotMissingDqColumns.contains(variableMapping.getValue())).count() == 0)
                .collect(toList());

        // An empty result means nothing was removed, which ends the recursion in initDqRules.
        return updatedDqRules.size() != listOfDqRules.size() ? Optional.of(updatedDqRules) : Optional.empty();
    }

    private void extractDqTypesFromSchema(Schema schema) {
        // Both maps are rebuilt, so only paths from this schema are kept.
        fieldNativeType = new HashMap<>();
        fieldSemanticTypeId = new HashMap<>();
        AvroUtils.applyFunctionOnFields(schema, "", (fieldSchema, fieldPath) -> {
            if (fieldSchema.getType().equals(Schema.Type.NULL)) {
                return; // continue
            }
            Map<String, Object> fieldProps = fieldSchema.getObjectProps();
            // Paths outside the fields filter get no entry, so validate never scores them.
            if (fields == null || fields.contains(fieldPath)) {
                boolean nativeForced = (boolean) fieldProps.getOrDefault("isNativeForced", false);
                boolean semanticForced = (boolean) fieldProps.getOrDefault("isForced", false);
                String dqType = (String) fieldProps.getOrDefault("dqTypeId", "");
                String dqNativeType = (String) fieldProps.getOrDefault("dqNativeType", "");
                // With neither prop set, the field is mapped natively with a null type rather than
                // left out.
                if (dqType.isEmpty() && dqNativeType.isEmpty()) { // no user defined semantic or native type
                    fieldNativeType.put(fieldPath, null);
                }
                else if (nativeForced || (!semanticForced && dqType.isEmpty())) { // native
                    try { fieldNativeType.put(fieldPath, DataTypeEnum.valueOf(dqNativeType)); }
                    catch (IllegalArgumentException ignored) { throw new IllegalArgumentException("Native type with ID="+dqNativeType+" isn't a valid type."); }
                }
                else { // semantic
                    DQCategory dqCategory = dictionarySnapshot.getCategoryMetadataByName(dqType);
                    if (dqCategory == null) {
                        throw new IllegalArgumentException("Semantic type with ID=" + dqType + " isn't found in the dictionary.");
                    }
                    // Child categories from the analyzer are attached to the category before its
                    // id is stored.
                    dqCategory.setChildren(commonQualityAnalyzer.getChildrenCategories(dqCategory.getId()));
                    fieldSemanticTypeId.put(fieldPath, dqCategory.getId());
                }
            }
        });
    }

    private IndexedRecord buildValidatedRecord(IndexedRecord inputRecord, RecordQualityInfo recordQualityInfo) {
        // Each leaf of qualitySchema is filled by path from this record's scores.
        GenericRecord validationRecord = AvroUtil.constructRecordFromSchemaByFunction(inputRecord, qualitySchema,
                fieldPath -> buildValidationRecordLeaf(recordQualityInfo, fieldPath));

        return new GenericRecordBuilder(originalWithQualitySchema)
                .set("OriginalData", inputRecord)
                .set("ValidationData", validationRecord)
                .build();
    }

    private IndexedRecord revalidateRecord(IndexedRecord inputRecord) {
        // A deep copy keeps the caller's record unchanged. Positions 0 and 1 are "OriginalData"
        // and "ValidationData", as checked by containsValidationData.
        IndexedRecord inputRecordCopy = (IndexedRecord) GenericData.get().deepCopy(inputRecord.getSchema(), inputRecord);
        IndexedRecord dataRecord = (IndexedRecord) inputRecordCopy.get(0);
        IndexedRecord qualityRecord = (IndexedRecord) inputRecordCopy.get(1);

        RecordQualityInfo recordQualityInfo = validate(dataRecord);

        // Without a filter, every path scored in this record is rewritten.
        Collection<String> fieldsToUpdate = fields == null ? recordQualityInfo.fieldPaths() : fields;
        for (String fieldPath : fieldsToUpdate) {
            // Each path's leaf in the copied quality record is replaced with a freshly built score
            // leaf.
            GenericRecord validationLeafRecord = buildValidationRecordLeaf(recordQualityInfo, fieldPath);
            package$.MODULE$.update(qualityRecord, "." + fieldPath, validationLeafRecord);
        }
        return inputRecordCopy;
    }

    private GenericRecord buildValidationRecordLeaf(RecordQualityInfo recordQualityInfo, String fieldPath) {
        return new GenericRecordBuilder(fieldQualitySchema)
                .set("quality", recordQualityInfo.computeQuality(fieldPath))
                .set("semantic", recordQualityInfo.getSemanticQuality(fieldPath))
                .set("native", recordQualityInfo.getNativeQuality(fieldPath))
                .set("dq_rules", recordQualityInfo.getRulesQuality(fieldPath))
                .build();
    }

    /**
     * Scores each selected leaf, runs the rules if enabled, adds this record's results to
     * fieldsQualityCounter, and returns the per-record scores.
     */
    private RecordQualityInfo validate(IndexedRecord record) {
        RecordQualityInfo recordQualityInfo = new RecordQualityInfo();
        AvroUtil.applyFunctionOnLeaf(record, (fieldPath, schema, objValue) -> {
            if (fields == null || fields.contains(fieldPath)) {
                // The type maps are keyed by the container path, while recordQualityInfo keeps the
                // full leaf path.
                String simpleFieldPath = AvroUtil.getContainerFieldPath(fieldPath);
                // containsKey, not a null check, because a field with no declared type maps to
                // null and is still checked natively.
                if (fieldNativeType.containsKey(simpleFieldPath)) {
                    DataTypeEnum nativeType = fieldNativeType.get(simpleFieldPath);
                    int nativeQuality = nativeQualityHelper.validate(objValue, schema, nativeType);
                    recordQualityInfo.updateNativeQuality(fieldPath, nativeQuality);
                }
                else {
                    // Semantic analysis works on the string form, and a null value stays null.
                    String value = objValue == null ? null : objValue.toString();
                    String dqCategoryId = fieldSemanticTypeId.get(simpleFieldPath);
                    int semanticQuality = commonQualityAnalyzer.analyzeValue(dqCategoryId, value);
                    recordQualityInfo.updateSemanticQuality(fieldPath, semanticQuality);
                }
            }
        });
        if (dqRulesEnabled) {
            // Runs every rule on this record's column values, then end() completes the run so
            // getResults() can be read by binding index.
            this.validationRuleExecutor.execute(AvroUtil.extractValuesAt(record, fieldsIndexes));
            this.validationRuleExecutor.end();

            for (int i = 0; i < this.dqRulesInstantiationId.size(); i++) {
                ValidationRuleExecutionResult result = (ValidationRuleExecutionResult) this.validationRuleExecutor.getResults().get(i);
                int quality = DqRulesUtils.dqValidationRuleExecutionResultToQuality(result);
                for (String field : rulesActionFieldsNames.get(i)) {
                    // The path credited with the rule score is chosen from the paths scored in
                    // this record.
                    String correctFieldToUpdate = recordQualityInfo.updateSemanticWithNullIfExist(recordQualityInfo.fieldPaths(), field);
                    recordQualityInfo.updateRuleQuality(correctFieldToUpdate, this.dqRulesInstantiationId.get(i), quality);
                }
            }
            // clear
            this.validationRuleExecutor.getExecutions().forEach(e -> e.getResults().init());
            this.validationRuleExecutor.getResults().clear();
            // Per-record rule scores are added to the running counts only when rules are enabled.
            for (Map.Entry<String, Map<String, Integer>> fieldQuality : recordQualityInfo.getFieldsRuleQualities()) {
                for (Map.Entry<String, Integer> rule : fieldQuality.getValue().entrySet()) {
                    fieldsQualityCounter.updateRuleQuality(fieldQuality.getKey(), rule.getKey(), rule.getValue());
                }
            }
        }
        // Type and combined quality are counted for every record, whether or not rules are enabled.
        for (Map.Entry<String, Integer> fieldQuality : recordQualityInfo.getFieldsTypeQualities()) {
            fieldsQualityCounter.updateTypeQuality(fieldQuality.getKey(), fieldQuality.getValue());
        }
        for (Map.Entry<String, Integer> fieldQuality : recordQualityInfo.getFieldsQualities()) {
            fieldsQualityCounter.updateQuality(fieldQuality.getKey(), fieldQuality.getValue());
        }
        return recordQualityInfo;
    }

    private static boolean containsValidationData(Schema schema) {
        // Requires this exact shape: a record named "DataWithValidation" with exactly two fields,
        // "OriginalData" then "ValidationData".
        return schema.getFields().size() == 2 &&
                "DataWithValidation".equals(schema.getName()) &&
                "OriginalData".equals(schema.getFields().get(0).name()) &&
                "ValidationData".equals(schema.getFields().get(1).name());
    }

    /**
     * Only stores the configuration. Analyzers, types and rules are set up later by
     * initializeOnce.
     */
    public ValidationAnalyzer(final DictionarySnapshot dictionarySnapshot,
                              final Set<String> fields,
                              final Schema validationSchema,
                              final boolean onlyAggregatedResults,
                              final List<DqRuleBinding> dqRules) {
        this.dictionarySnapshot = dictionarySnapshot;
        this.fields = fields;
        this.validationSchema = validationSchema;
        this.onlyAggregatedResults = onlyAggregatedResults;
        this.dqRules = dqRules;
    }
}
