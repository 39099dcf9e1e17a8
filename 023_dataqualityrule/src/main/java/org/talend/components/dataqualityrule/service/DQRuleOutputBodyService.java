/*
 * Routes each incoming record to a valid, uncertain or reject output based on the combined result
 * of all rules. handRecord first checks the column mapping, once per service instance, and only
 * logs warnings. It collects every per-rule result from DataqualityRuleService.validateInputData
 * into one ValidationRuleProcessingResult. Depending on the aggregate, it either copies the record
 * unchanged to the default or uncertain output, or sends a rebuilt record to reject. The rebuilt
 * record carries an INVALID_STATUS column holding a JSON array of the individual results.
 */
package org.talend.components.dataqualityrule.service;

import com.caltenor.rules.validation.ValidationResult;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;
import com.caltenor.rules.validation.ValidationWithMapping;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataqualityrule.processor.DQRuleProcessorConfiguration;
import org.talend.components.dataqualityrule.processor.RuleBean;
import org.talend.components.dataqualityrule.processor.RuleContent;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.record.RecordService;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONException;
import org.talend.utils.json.JSONObject;

@Slf4j
@Service
public class DQRuleOutputBodyService implements Serializable {

    @org.talend.sdk.component.api.service.Service
    private RecordBuilderFactory builderFactory;

    /**
     * Transient, so this field is left out when the service is serialized.
     */
    @org.talend.sdk.component.api.service.Service
    private transient RecordService recordService;

    @org.talend.sdk.component.api.service.Service
    private DataqualityRuleService ruleService;
    

    @org.talend.sdk.component.api.service.Service
    private DQRuleI18n i18n;

    /**
     * Set on the first record handled, so the mapping check runs only against that first record's
     * schema.
     */
    boolean isMappingCheck = false;

    /**
     * Forwards every entry of the input schema into a new record. Both callers in this service
     * pass null for rejectOutput, so the second emit is skipped there.
     */
    private void passRecordNoModify(final Record defaultInput, final OutputEmitter<Record> defaultOutput, final OutputEmitter<Record> rejectOutput) {
        final Record.Builder builder = builderFactory.newRecordBuilder();
        final Schema inputSchema = defaultInput.getSchema();
        for(final Schema.Entry entry:inputSchema.getEntries()) {
            recordService.forwardEntry(defaultInput, builder, entry.getName(), entry);
        }
        defaultOutput.emit(builder.build());
        if(rejectOutput!=null) {
            rejectOutput.emit(builder.build());
        }
    }

    /**
     * Skipping outputCol keeps an input column of the same name from being copied, so the caller's
     * later withString sets that column without a duplicate.
     */
    private void copyOthers(final Record defaultInput, final Record.Builder builder, final List<Schema.Entry> entryList, final String outputCol)
    {
        for(final Schema.Entry entry:entryList) {
            if(!entry.getName().equals(outputCol)) {
                recordService.forwardEntry(defaultInput,builder,entry.getName(),entry);
            }
        }
    }

    /**
     * Sorts one record by the validation result aggregated over all rules: VALID goes to defaultOutput,
     * NOT_APPLICABLE to uncertainOutput, anything else to rejectOutput with a status column.
     */
    public void handRecord(final Record defaultInput, final OutputEmitter<Record> defaultOutput, final OutputEmitter<Record> rejectOutput,
                           final OutputEmitter<Record> uncertainOutput, final DQRuleProcessorConfiguration configuration,
                           final List<RuleBean> ruleBeans, final DictionarySnapshot semanticSnapshot) {
        final List<RuleContent> ruleContents = configuration.getDataset().getConfiguration().getSelectRule().getRuleContents();

        if (!isMappingCheck) {
            isMappingCheck = true;
            this.checkDynamicColumnMappingWell(defaultInput, ruleContents);
        }

        final ValidationRuleProcessingResult validationResult = new ValidationRuleProcessingResult();
        // Flattens the results of every rule into one collection, so the aggregate below reflects
        // all rules together.
        ruleService.validateInputData(defaultInput, ruleBeans, ruleContents, semanticSnapshot, configuration)
                .forEach(ruleResult -> ruleResult.getResults().forEach(validationResult::addResult));

        if (validationResult.aggregateResults() == ValidationResult.VALID) {
            passRecordNoModify(defaultInput, defaultOutput, null);
        } else if (validationResult.aggregateResults() == ValidationResult.NOT_APPLICABLE) {
            passRecordNoModify(defaultInput, uncertainOutput, null);
        } else {
            // Any aggregate other than VALID or NOT_APPLICABLE sends the record to reject.
            passRecordAndFillOutputColumn(defaultInput, rejectOutput, validationResult, ruleBeans);
        }
    }

    public boolean checkDynamicColumnMappingWell(final Record defaultInput,final List<RuleContent> ruleContents)
    {
        final List<String> columns = defaultInput.getSchema().getEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList());
        boolean result = true;
        for(RuleContent ruleContent:ruleContents)
        {
            final String inputColumn = ruleContent.getInputColumn();
            final String factColumn = ruleContent.getFactColumn();
            // A rule is flagged only when neither of its columns exists. With columns [name, age],
            // a rule mapping "email" to "age" passes, while one mapping "email" to "mail" logs a
            // warning.
            if(!columns.contains(inputColumn) && !columns.contains(factColumn))
            {
                result = false;
                log.warn(this.generateNoMappingMessage(ruleContent.getInputColumn(),factColumn));
            }
        }
        return result;
    }

    public String generateNoMappingMessage(final String inputColumn, final String factColumn)
    {
       // Substitutes "<empty>" for a null or empty fact column, so the message never shows a
       // blank.
       return i18n.mappingColNoExist(inputColumn,StringUtils.isEmpty(factColumn)?"<empty>":factColumn);
    }

    private void passRecordAndFillOutputColumn(final Record defaultInput, final OutputEmitter<Record> rejectOutput,
                                               final ValidationRuleProcessingResult validationResult, final List<RuleBean> ruleBeans){
        final Schema inputSchema = defaultInput.getSchema();
        final String jsonResult =  generateJsonResult(validationResult, ruleBeans);
        final Record.Builder builder = builderFactory.newRecordBuilder();
        // Copies every other column, then stores the JSON result under INVALID_STATUS.
        this.copyOthers(defaultInput,builder,inputSchema.getEntries(), DQRuleConstant.REJECT_INVALID_COLUMN);
        builder.withString(DQRuleConstant.REJECT_INVALID_COLUMN,jsonResult);
        rejectOutput.emit(builder.build());
    }

    /**
     * Builds one JSON object per validation result, holding rule name (of the rule whose ID is the
     * result's mapping ID), field names and status. A JSONException stops the loop and returns the
     * entries built so far.
     */
    private String generateJsonResult(final ValidationRuleProcessingResult validationResult, final List<RuleBean> ruleBeans){
        final JSONArray jsonArray = new JSONArray();

        try {
            for (final ValidationWithMapping result : validationResult.getResults()) {
                final JSONObject jsonResult = new JSONObject();
                // Takes the name of the first rule bean whose ID equals the mapping ID, and falls
                // back to the mapping ID itself when no bean matches.
                jsonResult.put("ruleName", ruleBeans.stream().filter(rule -> rule.getId().equals(result.getMappingId()))
                        .map(RuleBean::getName).findFirst().orElse(result.getMappingId()));
                jsonResult.put("FieldNames",result.getFieldNames());
                jsonResult.put("status",result.getValidationResult().name());
                jsonArray.put(jsonResult);
            }
        }catch (JSONException e){
            log.error(e.getMessage(),e);
        }
        // Returns "[]" when there are no results or the first put fails.
        return jsonArray.toString();
    }

}
