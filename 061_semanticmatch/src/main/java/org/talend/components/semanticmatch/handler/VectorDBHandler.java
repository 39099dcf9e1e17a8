package org.talend.components.semanticmatch.handler;

import java.util.List;
import java.util.Map;

import org.talend.components.semanticmatch.handler.model.FieldInfo;
import org.talend.components.semanticmatch.processor.MatchProcessorConfiguration;
import org.talend.components.semanticmatch.service.SemanticService;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;

/**
 * A vector database the semantic match searches.
 */
public interface VectorDBHandler {

    /** Prepares the search clients; with isThrowException false a missing collection name leaves it unprepared. */
    void init(MatchProcessorConfiguration configuration, SemanticService service, boolean isThrowException);

    /** Keeps the configuration only (enough for the listing calls). */
    void init(MatchProcessorConfiguration configuration);

    /**
     * Needs the three-argument init first; the processor calls that init with isThrowException
     * true.
     */
    void search(Record defaultInput, OutputEmitter<Record> defaultOutput, OutputEmitter<Record> rejectOutput);

    /**
     * The processor calls this only when a handler was created.
     */
    void release();

    List<FieldInfo> findFields(String collectionName);

    /** Collection name -> dimension of its vector field (-1 if none). */
    Map<String, Integer> findCollections();
}
