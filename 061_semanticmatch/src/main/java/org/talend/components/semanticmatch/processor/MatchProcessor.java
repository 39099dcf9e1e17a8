/*
 * Runs the semantic search as a processor. The constructor only stores the configuration and the
 * two services, init builds the handler and prepares it for searching, each incoming record goes
 * to the handler together with both outputs, and release frees the handler at the end. The handler
 * is the only state kept between calls.
 */
package org.talend.components.semanticmatch.processor;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.talend.components.semanticmatch.handler.VectorDBHandler;
import org.talend.components.semanticmatch.handler.VectorDBHandlerFactory;
import org.talend.components.semanticmatch.service.SemanticService;
import org.talend.sdk.component.api.component.Icon;
import org.talend.sdk.component.api.component.Version;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;
import org.talend.sdk.component.api.processor.ElementListener;
import org.talend.sdk.component.api.processor.Input;
import org.talend.sdk.component.api.processor.Output;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.processor.Processor;
import org.talend.sdk.component.api.record.Record;

/**
 * For each row, searches the configured collection with the row's vector (or text) and emits one row per match
 * (input columns + RESULT + SCORE) on the main output, or the row itself on reject when nothing matches.
 */
@Version(1)
@Icon(value = Icon.IconType.CUSTOM, custom = "SemanticMatch")
@Processor(name = "SemanticSearch")
@Documentation("Semantic search of each row in a vector database.")
public class MatchProcessor implements Serializable {

    private final MatchProcessorConfiguration configuration;

    private final SemanticService service;

    private final VectorDBHandlerFactory handlerFactory;

    /**
     * Null until init runs. It is transient, so it is not serialised with the processor and has to
     * be set again by init.
     */
    private transient VectorDBHandler handler;

    public MatchProcessor(@Option("configuration") final MatchProcessorConfiguration configuration,
            final SemanticService service, final VectorDBHandlerFactory handlerFactory) {
        this.configuration = configuration;
        this.service = service;
        this.handlerFactory = handlerFactory;
    }

    @PostConstruct
    public void init() {
        // The factory returns a handler that holds the configuration only, and it cannot search
        // until the next call prepares it.
        handler = handlerFactory.create(configuration, service);
        // Passing true asks for the strict preparation; with false, a missing collection name
        // would leave the handler unprepared, which only the listing calls can live with.
        handler.init(configuration, service, true);
    }

    @ElementListener
    public void onNext(@Input final Record input, @Output final OutputEmitter<Record> main,
            @Output("reject") final OutputEmitter<Record> reject) {
        // Every decision on matches, scores and the reject route is made inside the handler; the
        // processor adds nothing per row.
        handler.search(input, main, reject);
    }

    @PreDestroy
    public void release() {
        // Covers the case where init never ran or failed before assigning a handler, so there is
        // nothing to release.
        if (handler != null) {
            handler.release();
        }
    }
}
