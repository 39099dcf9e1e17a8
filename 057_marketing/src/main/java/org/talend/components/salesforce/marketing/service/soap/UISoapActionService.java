/*
 * Backs the output and dataset UI of the marketing SOAP components with schema discovery and
 * suggestion lists. Each action is registered under one of the string constants below. Dataset
 * schemas come from the datastore's retrievable properties, built through the schema service. The
 * output schema depends only on the chosen operation type. Object elements are found by reflection
 * once per object type and kept in the shared LocalCache; the other suggestion lists come from
 * fixed supported-value lists or enums.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.salesforce.marketing.common.OperationType;
import org.talend.components.salesforce.marketing.common.SupportedAPIObjects;
import org.talend.components.salesforce.marketing.common.SupportedPerformActions;
import org.talend.components.salesforce.marketing.common.SupportedScheduleActions;
import org.talend.components.salesforce.marketing.dataset.SFMSoapDataset;
import org.talend.components.salesforce.marketing.generated.RecurrenceTypeEnum;
import org.talend.components.salesforce.marketing.output.SFMSoapOutputConfiguration;
import org.talend.components.salesforce.marketing.output.soap.RecurrenceForm;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.components.salesforce.marketing.service.util.LabelEvaluator;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.cache.LocalCache;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.schema.DiscoverSchema;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Service
public class UISoapActionService extends BaseService {

    /**
     * Action identifiers used by the annotations below; changing one changes the name the action
     * is registered under.
     */
    public static final String GET_OBJECT_TYPE = "OBJECT_TYPE";

    public static final String GET_OBJECT_ELEMENTS = "GET_OBJECT_ELEMENTS";

    public static final String GUESS_SCHEMA = "GUESS_SCHEMA";

    public static final String GET_ACTION = "GET_ACTION";

    public static final String GET_RECURRENCE_PATTERN = "GET_RECURRENCE_PATTERN";

    public static final String GET_OPERATION_TYPE = "GET_OPERATION_TYPE";

    /**
     * Shared cache used by getSoapElements, keyed per object type, so reflection runs once per
     * type.
     */
    @Service
    private LocalCache cache;

    @Service
    private SoapConnectionService connectionService;

    @Service
    private SoapMethodService soapUtilService;

    @Service
    private SoapSchemaService soapSchemaService;

    @Service
    private SoapReflectionService reflectionService;

    @Service
    private I18n i18n;

    @DiscoverSchema(GUESS_SCHEMA)
    public Schema guessSchema(final SFMSoapDataset dataset) {
        // Properties are resolved against the dataset's own datastore and object type, then turned
        // into a schema field by field.
        List<Pair<String, String>> properties =
                soapUtilService.retrievableProperties(dataset.getDatastore(), dataset.getObjectType());
        return soapSchemaService.buildSchema(properties);
    }

    @DiscoverSchemaExtended("Output")
    public Schema discoverSchemaExtended(final Schema incomingSchema,
            @Option("configuration") final SFMSoapOutputConfiguration configuration) {
        final OperationType operationType = configuration.getOperationType();
        // A null operation type is handled like DELETE and gets an empty schema.
        if (operationType == null || operationType == OperationType.DELETE) {
            return soapSchemaService.buildEmptySchema();
        }
        if (operationType == OperationType.UPDATE) {
            return soapSchemaService.buildUpdateSchema();
        }

        // PERFORM and SCHEDULE share one action schema.
        if (operationType == OperationType.PERFORM || operationType == OperationType.SCHEDULE) {
            return soapSchemaService.buildActionSchema();
        }

        if (operationType == OperationType.CREATE) {
            return soapSchemaService.buildCreateSchema();
        }

        // Reached for RETRIEVE or any other type: the incoming schema passes through unchanged.
        return incomingSchema;
    }

    @Suggestions(GET_ACTION)
    public SuggestionValues getActions(final OperationType operationType, final String objectType) {

        // The object type narrows the actions; each action string is both value and label.
        if (operationType == OperationType.PERFORM) {
            return new SuggestionValues(true, SupportedPerformActions.getPerformActions(objectType).stream()
                    .map(it -> new SuggestionValues.Item(it, it)).collect(Collectors.toList()));
        }

        if (operationType == OperationType.SCHEDULE) {
            return new SuggestionValues(true, SupportedScheduleActions.getScheduleActions(objectType).stream()
                    .map(it -> new SuggestionValues.Item(it, it)).collect(Collectors.toList()));
        }

        // Operation types other than PERFORM and SCHEDULE offer no actions.
        return new SuggestionValues(true, Collections.emptyList());
    }

    @Suggestions(GET_OBJECT_ELEMENTS)
    public SuggestionValues objectElements(final String objectType, final List<SFMSoapOutputConfiguration.SoapElement> soapElements) {

        // A null or empty object type returns early, before soapElements is read.
        if (StringUtils.isEmpty(objectType)) {
            return new SuggestionValues(false, Collections.emptyList());
        }

        // Element names already chosen, kept in their configured order, are passed to the label
        // evaluator for every candidate.
        final List<String> orderedExistedValues = soapElements.stream()
                .map(SFMSoapOutputConfiguration.SoapElement::getElement)
                .collect(Collectors.toList());

        // The first argument is false, so the list is not cached, since it changes with the
        // elements already chosen.
        return new SuggestionValues(false, getSoapElements(objectType).stream()
                .map(it -> newObjectElement(it, orderedExistedValues))
                .collect(Collectors.toList())
        );
    }

    public List<String> getSoapElements(final String objectType) {

        // The cast is unchecked because the cache is typed only by List.class; for objectType
        // "Email" the key is "ObjectElements:Email", and the reflection result stored under it is
        // reused by later calls.
        return (List<String>) cache.computeIfAbsent(
                List.class, String.format("ObjectElements:%s", objectType),
                () -> reflectionService.computeSoapElements(objectType));

    }

    private SuggestionValues.Item newObjectElement(final String label, final List<String> orderedExistedValues) {
        // A fresh LabelEvaluator is made per item; its result is used as both value and label.
        final String value = new LabelEvaluator().evaluateValue(label, orderedExistedValues);
        return new SuggestionValues.Item(value, value);
    }

    @Suggestions(GET_OBJECT_TYPE)
    public SuggestionValues objectTypes() {
        return new SuggestionValues(true,
                SupportedAPIObjects.getSupportedApiObjects().stream()
                        .map(it -> new SuggestionValues.Item(it, it))
                        .collect(Collectors.toList())
        );
    }

    @Suggestions(GET_OPERATION_TYPE)
    public SuggestionValues operationTypes() {
        // Every operation type except RETRIEVE is offered, with the enum name as value and label.
        return new SuggestionValues(true,
                Arrays.stream(OperationType.values())
                        .filter(it -> it != OperationType.RETRIEVE)
                        .map(it -> new SuggestionValues.Item(it.name(), it.name()))
                        .collect(Collectors.toList())
        );
    }

    @Suggestions(GET_RECURRENCE_PATTERN)
    public SuggestionValues recurrencePattern(final RecurrenceTypeEnum recurrence) {
        // No recurrence type means no patterns, and the empty list is not cached.
        if (recurrence == null) {
            return new SuggestionValues(false, Collections.emptyList());
        }
        List<RecurrenceForm.RecurrencePattern> availablePattern;
        // DAILY offers INTERVAL and EVERY_WEEK_DAY, MONTHLY offers BY_DAY and BY_WEEK, YEARLY adds
        // BY_MONTH to those two, and any other type offers none.
        switch (recurrence) {
            case DAILY:
                availablePattern = Arrays.asList(RecurrenceForm.RecurrencePattern.INTERVAL, RecurrenceForm.RecurrencePattern.EVERY_WEEK_DAY);
                break;
            case MONTHLY:
                availablePattern = Arrays.asList(RecurrenceForm.RecurrencePattern.BY_DAY, RecurrenceForm.RecurrencePattern.BY_WEEK);
                break;
            case YEARLY:
                availablePattern = Arrays.asList(RecurrenceForm.RecurrencePattern.BY_DAY, RecurrenceForm.RecurrencePattern.BY_WEEK,
                        RecurrenceForm.RecurrencePattern.BY_MONTH);
                break;
            default:
                availablePattern = Collections.emptyList();
        }
        return new SuggestionValues(true,
                availablePattern.stream().map(it -> new SuggestionValues.Item(it.name(), it.name())).collect(Collectors.toList())
        );
    }
}
