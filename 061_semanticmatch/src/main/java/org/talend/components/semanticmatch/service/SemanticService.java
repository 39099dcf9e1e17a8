/*
 * Supplies the semantic match processor with its output schema, its UI suggestion lists and the
 * step that turns search matches into output records. The collection and field suggestions build a
 * VectorDBHandler from the configuration through the injected factory and map its results to
 * suggestion items. If anything in that chain throws a runtime exception, they log it and return
 * an empty list. emitResult copies every input field into each output record and appends RESULT
 * and SCORE, the two entries the schema discovery declares for the Flow branch. An input with no
 * matches goes unchanged to the reject output.
 */
package org.talend.components.semanticmatch.service;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.semanticmatch.handler.VectorDBHandler;
import org.talend.components.semanticmatch.handler.VectorDBHandlerFactory;
import org.talend.components.semanticmatch.processor.MatchProcessorConfiguration;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.completion.SuggestionValues;
import org.talend.sdk.component.api.service.completion.Suggestions;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;
import org.talend.sdk.component.api.service.schema.DiscoverSchemaExtended;

@Slf4j
@Service
public class SemanticService {

    @Service
    private RecordBuilderFactory factory;

    @Service
    private SemanticMatchI18n i18n;

    @Service
    private VectorDBHandlerFactory handlerFactory;

    /**
     * Discovers and builds the output schema for the Semantic Search processor.
     *
     * @param configuration The processor configuration including vector database and collection settings
     * @param branch The branch connection type, e.g. "Flow"
     * @return A Schema object containing RESULT and SCORE fields for Flow connections
     */
    @DiscoverSchemaExtended(value = "semanticMatchFixColumn")
    public Schema discoverProcessorSchema(@Option("configuration") final MatchProcessorConfiguration configuration,
            final String branch) {

        // The builder starts empty, so any branch other than "Flow" (compared case-insensitively)
        // gets a record schema with no entries.
        Schema.Builder schemaBuilder = factory.newSchemaBuilder(Schema.Type.RECORD);
        if ("Flow".equalsIgnoreCase(branch)) {
            // Schema of the output Flow branch
            schemaBuilder.withEntry(factory.newEntryBuilder().withName("RESULT").withType(Schema.Type.STRING).withNullable(true)
                    .build());
            schemaBuilder.withEntry(factory.newEntryBuilder().withName("SCORE").withType(Schema.Type.DOUBLE).withNullable(true)
                    .build());
        }
        return schemaBuilder.build();
    }

    @Suggestions("ACTION_CONTENT_COLUMN")
    public SuggestionValues getColumnList(@Option List<String> schema) {
        // Each incoming column name serves as both the item value and its label, in the order
        // given; duplicate names are kept as separate items.
        List<SuggestionValues.Item> columns = schema.stream()
                .map(e -> new SuggestionValues.Item(e, e))
                .toList();
        return new SuggestionValues(false, columns);
    }

    @Suggestions("ACTION_COLLECTION_LIST")
    public SuggestionValues getCollectionList(@Option("configuration") final MatchProcessorConfiguration configuration) {
        try {
            VectorDBHandler handler = handlerFactory.create(configuration, this);
            // Each label is the collection key followed, in parentheses, by the localized
            // dimension label and the map value, with " : " between them.
            return new SuggestionValues(
                    false,
                    handler.findCollections()
                            .entrySet()
                            .stream()
                            .map(e -> new SuggestionValues.Item(e.getKey(),
                                    e.getKey() + "(" + i18n.dimensionLabel() + " : " + e.getValue() + ")"))
                            .toList());
        } catch (RuntimeException e) {
            // Only the exception message is logged, not the stack trace; returning an empty list
            // keeps the suggestion call from failing.
            log.error("Failed to get the collection list for vector database: {}, error: {}", configuration.getVectorDB(),
                    e.getMessage());
            return new SuggestionValues(false, Collections.emptyList());
        }
    }

    @Suggestions("ACTION_FIELD_LIST")
    public SuggestionValues getFieldList(@Option("configuration") final MatchProcessorConfiguration configuration) {
        try {
            VectorDBHandler handler = handlerFactory.create(configuration, this);
            // Fields are looked up for the collection name currently in the configuration; each
            // label is the field name with its data type in parentheses.
            return new SuggestionValues(
                    false,
                    handler.findFields(configuration.getCollectionName())
                            .stream()
                            .map(f -> new SuggestionValues.Item(f.getName(), f.getName() + "(" + f.getDataType() + ")"))
                            .toList());
        } catch (RuntimeException e) {
            log.error("Failed to get the field list for vector database: {}, error: {}", configuration.getVectorDB(),
                    e.getMessage());
            return new SuggestionValues(false, Collections.emptyList());
        }
    }

    /**
     * Sends one Flow record per match, or one reject record when there are none; input and output
     * records are built through the injected RecordBuilderFactory.
     */
    public void emitResult(Record defaultInput, List<EmbeddingMatch<TextSegment>> matches,
            OutputEmitter<Record> defaultOutput, OutputEmitter<Record> rejectOutput) {
        // A null list and an empty list both take the reject branch.
        if (matches != null && !matches.isEmpty()) {
            for (EmbeddingMatch<TextSegment> match : matches) {
                // A fresh builder per match keeps records independent: three matches give three
                // records, each a full copy of the input plus that match's text and score.
                Record.Builder builder = factory.newRecordBuilder();
                for (Schema.Entry entry : defaultInput.getSchema().getEntries()) {
                    // Each value is read as a plain Object under its own schema entry, so input
                    // fields keep their types in the output.
                    builder.with(entry, defaultInput.get(Object.class, entry.getName()));
                }
                // A match with no embedded segment is still emitted, with RESULT left null, which
                // the nullable RESULT entry allows.
                String result = match.embedded() != null ? match.embedded().text() : null;
                builder.withString("RESULT", result);
                builder.withDouble("SCORE", match.score());
                defaultOutput.emit(builder.build());
            }
        } else {
            Record.Builder builder = factory.newRecordBuilder();
            for (Schema.Entry entry : defaultInput.getSchema().getEntries()) {
                builder.with(entry, defaultInput.get(Object.class, entry.getName()));
            }
            // The rejected record carries only the input fields, without RESULT or SCORE.
            rejectOutput.emit(builder.build());
        }
    }

}
