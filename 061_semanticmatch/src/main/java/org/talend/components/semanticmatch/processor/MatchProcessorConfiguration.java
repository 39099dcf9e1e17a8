/*
 * Holds the settings the semantic search reads, as a Lombok bean with getters and setters. The
 * main form carries the connection, the collection, the search column, the limits and the filters.
 * The advanced form carries the field names inside the collection and the BM25 drop ratio. The
 * collection and field pickers get suggestions from actions that receive the whole configuration
 * through the ".." parameter, so those actions see the uri, token and database entered above.
 */
package org.talend.components.semanticmatch.processor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.talend.components.semanticmatch.common.FilterConfig;
import org.talend.components.semanticmatch.common.VectorDBType;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.action.Suggestable;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayout;
import org.talend.sdk.component.api.configuration.ui.layout.GridLayouts;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * Where to search (Milvus uri, token, database, collection and its field names), with what (the input column
 * holding the vector, or the text for a BM25 collection) and how (max results, min score 0..1, filters).
 */
@Data
@GridLayouts({
        @GridLayout({ @GridLayout.Row({ "vectorDB" }), @GridLayout.Row({ "uri" }), @GridLayout.Row({ "token" }),
                @GridLayout.Row({ "databaseName" }), @GridLayout.Row({ "collectionName" }),
                @GridLayout.Row({ "searchColumn" }), @GridLayout.Row({ "maxResults", "minScore" }),
                @GridLayout.Row({ "filter" }) }),
        @GridLayout(names = GridLayout.FormType.ADVANCED, value = { @GridLayout.Row({ "idFieldName" }),
                @GridLayout.Row({ "textFieldName" }), @GridLayout.Row({ "metadataFieldName" }),
                @GridLayout.Row({ "vectorFieldName" }), @GridLayout.Row({ "dropRatioSearch" }) }) })
@Documentation("Semantic match configuration.")
public class MatchProcessorConfiguration implements Serializable {

    // Defaults to MILVUS, and the handler factory also falls back to MILVUS when this is null.
    @Option
    @Documentation("Vector database.")
    private VectorDBType vectorDB = VectorDBType.MILVUS;

    @Option
    @Required
    @Documentation("Milvus uri, e.g. http://localhost:19530.")
    private String uri;

    // Marked as a credential so the UI masks it; it may hold user:password or an API key.
    @Option
    @Credential
    @Documentation("Token (user:password or API key).")
    private String token;

    // The database named "default" is used unless another is given.
    @Option
    @Documentation("Database name.")
    private String databaseName = "default";

    @Option
    @Suggestable(value = "ACTION_COLLECTION_LIST", parameters = { ".." })
    @Documentation("Collection to search.")
    private String collectionName;

    // For a BM25 collection this column is read as text, otherwise as the vector, so its content
    // must suit the collection's search path.
    @Option
    @Documentation("Input column holding the search vector (or the text, for a BM25 collection).")
    private String searchColumn;

    // This and the three field names below default to id, text, metadata and vector, must name
    // fields of the chosen collection, and are suggested from it by ACTION_FIELD_LIST.
    @Option
    @Suggestable(value = "ACTION_FIELD_LIST", parameters = { ".." })
    @Documentation("Primary key field.")
    private String idFieldName = "id";

    @Option
    @Suggestable(value = "ACTION_FIELD_LIST", parameters = { ".." })
    @Documentation("Text field, returned as RESULT.")
    private String textFieldName = "text";

    @Option
    @Suggestable(value = "ACTION_FIELD_LIST", parameters = { ".." })
    @Documentation("Metadata (JSON) field the filters apply to.")
    private String metadataFieldName = "metadata";

    @Option
    @Suggestable(value = "ACTION_FIELD_LIST", parameters = { ".." })
    @Documentation("Vector field.")
    private String vectorFieldName = "vector";

    // Boxed, so unlike minScore it can be left null; it defaults to 5 matches per row.
    @Option
    @Documentation("Maximum number of matches per row.")
    private Integer maxResults = 5;

    // The default of 0.0 lets any normalised score through.
    @Option
    @Documentation("Minimum normalised score (0..1).")
    private double minScore = 0.0;

    // The default of 0.0 drops no query terms, while 0.2 asks to drop the smallest fifth of them.
    @Option
    @Documentation("BM25 search: share of the smallest query terms to drop (0..1).")
    private Double dropRatioSearch = 0.0;

    // Starts empty, so rows are searched without filters until rows are added; each filter row's
    // enable flag decides whether it applies.
    @Option
    @Documentation("Metadata filters, all of which must match.")
    private List<FilterConfig> filter = new ArrayList<>();
}
