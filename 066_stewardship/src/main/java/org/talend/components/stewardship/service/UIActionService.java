/*
 * Backs the configuration UI: schema discovery for the input and delete components, and suggestion
 * lists for sprints and assignees. The input schema and assignee suggestions both read the sprint
 * summary through StewardService. Calls for the same dataset within a minute therefore share one
 * remote request. The delete schema needs no remote data.
 */
package org.talend.components.stewardship.service;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.talend.components.stewardship.dataset.StewardshipDataset;
import org.talend.components.stewardship.datastore.StewardshipDatastore;
import org.talend.components.stewardship.delete.StewardshipDeleteConfiguration;
import org.talend.components.stewardship.source.StewardshipInputConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Service public class UIActionService extends BaseService {

    public static final String LIST_SPRINTS = "ListSprints";

    public static final String LIST_ASSIGNEES = "ListAssignees";

    @Service
    private StewardService stewardService;

    @Service
    private RecordBuilderFactory factory;

    @Service
    private StewardshipI18n dsI18n;

    /**
     * The input schema has one nullable string per sprint field from recordDataSchema, with the
     * field description as the entry comment. The fixed QDS_ metadata columns follow in the order
     * listed. Every column is a string, including QDS_CREATION and QDS_TAGS.
     */
    @DiscoverSchemaExtended("StewardshipDataset")
    public Schema discoverySchemaInput(
        @Option("configuration") final StewardshipInputConfiguration configuration) {
        final StewardshipDataset dataset = configuration.getDataset();
        final Schema.Builder builder = factory.newSchemaBuilder(Schema.Type.RECORD);
        for (StewardService.FieldSchema field : stewardService.sprintFields(dataset)) {
            builder.withEntry(
                Factory.newStringEntry(factory, field.name(), field.description()));
        }
        builder.withEntry(newStringEntry("QDS_ID"));
        builder.withEntry(newStringEntry("QDS_STATE"));
        builder.withEntry(newStringEntry("QDS_PRIORITY"));
        builder.withEntry(newStringEntry("QDS_ASSIGNEE_ID"));
        builder.withEntry(newStringEntry("QDS_ASSIGNEE_NAME"));
        builder.withEntry(newStringEntry("QDS_ASSIGNEE_EMAIL"));
        builder.withEntry(newStringEntry("QDS_CREATION"));
        builder.withEntry(newStringEntry("QDS_LAST_UPDATE"));
        builder.withEntry(newStringEntry("QDS_LAST_UPDATED_BY_ID"));
        builder.withEntry(newStringEntry("QDS_LAST_UPDATED_BY_NAME"));
        builder.withEntry(newStringEntry("QDS_LAST_UPDATED_BY_EMAIL"));
        builder.withEntry(newStringEntry("QDS_TAGS"));
        builder.withEntry(newStringEntry("QDS_EXTERNAL_ID"));
        return builder.build();
    }

    @DiscoverSchemaExtended("Delete")
    public Schema discoverySchemaDelete(
        @Option("configuration") final StewardshipDeleteConfiguration configuration) {
        // The delete component discovers an empty record schema with no entries, without
        // contacting the server.
        return factory.newSchemaBuilder(Schema.Type.RECORD).build();
    }

    @Suggestions(UIActionService.LIST_ASSIGNEES)
    public SuggestionValues getAssignees(final StewardshipDataset dataset) {
        final List<SuggestionValues.Item> items = new ArrayList<>();
        items.add(
            new SuggestionValues.Item("NO_ASSIGNEE_VALUE", dsI18n.uiNoAssignee()));
        stewardService.sprintStewards(dataset).forEach(
            st -> items.add(new SuggestionValues.Item(st.id(), st.name())));
        items.add(new SuggestionValues.Item("CUSTOM_ASSIGNEE_VALUE",
            dsI18n.uiCustomAssignee()));
        return new SuggestionValues(false, items);
    }

    @Suggestions(UIActionService.LIST_SPRINTS)
    public SuggestionValues listSprints(final StewardshipDatastore datastore) {
        // The response must hold a "sprints" array of objects with string id, name and status.
        final JsonObject response = stewardService.listSprints(datastore);
        return new SuggestionValues(false,
            response.getJsonArray("sprints").stream().map(JsonValue::asJsonObject)
                .map(this::createSprintSuggestItem).toList());
    }

    /**
     * The label has the form "name (resolution text) (status)". For example, a sprint named Q3
     * with status OPEN shows as "Q3 (<sprintTypeResolution text>) (OPEN)", and its id is the
     * stored value.
     */
    private SuggestionValues.Item createSprintSuggestItem(final JsonObject object) {
        final String label =
            String.format("%s (%s) (%s)", object.getString("name"), dsI18n
                    .sprintTypeResolution(),
                object.getString("status"));
        return new SuggestionValues.Item(object.getString("id"), label);
    }

    private Schema.Entry newStringEntry(final String name) {
        return Factory.newStringEntry(factory, name);
    }
}
