package org.talend.components.semanticmatch.handler;

import java.io.Serializable;

import org.talend.components.semanticmatch.common.VectorDBType;
import org.talend.components.semanticmatch.processor.MatchProcessorConfiguration;
import org.talend.components.semanticmatch.service.SemanticMatchI18n;
import org.talend.components.semanticmatch.service.SemanticService;
import org.talend.sdk.component.api.service.Service;

/**
 * Gives the handler of the configured vector database, holding the configuration only: the caller opens the search
 * clients with {@link VectorDBHandler#init(MatchProcessorConfiguration, SemanticService, boolean)} when it searches.
 */
@Service
public class VectorDBHandlerFactory implements Serializable {

    @Service
    private SemanticMatchI18n i18n;

    public VectorDBHandler create(final MatchProcessorConfiguration configuration, final SemanticService service) {
        // A configuration with no vectorDB set still gets a handler.
        final VectorDBType type = configuration.getVectorDB() == null ? VectorDBType.MILVUS : configuration.getVectorDB();
        // This switch expression must cover every VectorDBType, so a new constant without a case
        // does not compile.
        final VectorDBHandler handler = switch (type) {
            case MILVUS -> new MilvusHandler(i18n);
        };
        // Only keeps the configuration here; search clients are opened by the three-argument init.
        handler.init(configuration);
        return handler;
    }
}
