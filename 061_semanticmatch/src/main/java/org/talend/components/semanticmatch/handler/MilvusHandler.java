/*
 * Runs semantic matching of each incoming record against one Milvus collection and passes the
 * matches to SemanticService for emission. init describes the collection through a short-lived
 * client into a CollectionInfo (fields, consistency level, index metric, BM25 flag, vector type
 * and dimension). It then builds one search back end from that info: a langchain4j
 * MilvusEmbeddingStore, a v1 MilvusServiceClient with a reusable SearchParam builder, or a v2
 * MilvusClientV2 for BM25 text search. search routes each record to that back end; on the SDK
 * paths it normalizes raw scores onto a 0-to-1 scale and drops those under the minimum score.
 * release closes whichever client is open.
 */
package org.talend.components.semanticmatch.handler;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.milvus.MilvusEmbeddingStore;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.exception.ParamException;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.collection.ShowCollectionsParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.DescribeIndexParam;
import io.milvus.response.SearchResultsWrapper;
import io.milvus.response.SearchResultsWrapper.IDScore;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.ConsistencyLevel;
import io.milvus.v2.common.IndexParam;
import io.milvus.v2.service.collection.request.LoadCollectionReq;
import io.milvus.v2.service.vector.request.SearchReq;
import io.milvus.v2.service.vector.request.data.BaseVector;
import io.milvus.v2.service.vector.request.data.EmbeddedText;
import io.milvus.v2.service.vector.response.SearchResp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.Getter;

import org.talend.components.semanticmatch.common.FilterConfig;
import org.talend.components.semanticmatch.handler.model.CollectionInfo;
import org.talend.components.semanticmatch.handler.model.FieldInfo;
import org.talend.components.semanticmatch.processor.MatchProcessorConfiguration;
import org.talend.components.semanticmatch.service.SemanticMatchI18n;
import org.talend.components.semanticmatch.service.SemanticService;
import org.talend.components.semanticmatch.utils.FilterUtils;
import org.talend.components.semanticmatch.utils.MilvusVectorInsertUtils;
import org.talend.components.semanticmatch.utils.ValidationUtils;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.processor.OutputEmitter;
import org.talend.sdk.component.api.record.Record;

public class MilvusHandler implements VectorDBHandler {

    /**
     * Settings read by every path; stored by both init overloads.
     */
    @Getter
    private MatchProcessorConfiguration configuration;
    /**
     * Non-null only when the collection passed isLangchain4jCompatible; used only by
     * searchWithLangchain4j.
     */
    @Getter
    private MilvusEmbeddingStore embeddingStore;
    /**
     * Receives the matches of each record and emits them to the main or reject output.
     */
    @Getter
    private SemanticService service;
    /**
     * Copied from collectionInfo during init; search uses it to choose between the langchain4j
     * path and the Milvus SDK paths.
     */
    @Getter
    private boolean useLangchain4j;

    /**
     * Shared by every record on the dense, binary and sparse SDK path. Collection, metric, vector
     * field, topK, output fields, consistency and filter are fixed once in initClients, and
     * buildSearchParam only adds each record's query vector before calling build.
     */
    @Getter
    private SearchParam.Builder searchParamBuilder;
    /**
     * v1 SDK client for that same path; closed and cleared by release.
     */
    @Getter
    private MilvusServiceClient client;
    /**
     * v2 client used only for BM25 collections, whose search takes raw text rather than a vector.
     */
    @Getter
    private MilvusClientV2 bm25Client;
    /**
     * Snapshot of the collection schema and index taken in init; null when the configuration was
     * judged invalid without throwing.
     */
    @Getter
    private CollectionInfo collectionInfo;

    /**
     * Fallback metric name used when the index description gives none or cannot be read.
     */
    private static final String DEFAULT_METRIC_TYPE = "COSINE";

    @Getter
    private final SemanticMatchI18n i18n;

    public MilvusHandler(SemanticMatchI18n i18n) {
        this.i18n = i18n;
    }

    /**
     * Full initialization used before searching. Collection info must be fetched before
     * initClients, because initClients reads its metric, consistency level and BM25 flag, as well
     * as the useLangchain4j choice. When checkConfigValid returns false instead of throwing, every
     * back end is set to null, so a later search stops at its guard with the collection-name
     * error.
     */
    @Override
    public void init(MatchProcessorConfiguration configuration,
                     SemanticService service,
                     boolean isThrowException) {
        this.configuration = configuration;
        this.service = service;
        if (ValidationUtils.checkConfigValid(configuration, isThrowException)) {
            double minScore = configuration.getMinScore();
            // The bound matches the 0-to-1 scale that normalizeScore produces; a value such as 1.5
            // would otherwise filter out every match.
            if (minScore < 0 || minScore > 1) {
                throw new ComponentException(ComponentException.ErrorOrigin.USER,
                        i18n.errorMinScoreOutOfRange(minScore));
            }
            this.collectionInfo = fetchCollectionInfo(configuration);
            this.useLangchain4j = collectionInfo.isUseLangchain4j();
            initClients(configuration);
        } else {
            this.collectionInfo = null;
            this.embeddingStore = null;
            this.searchParamBuilder = null;
            this.client = null;
            this.bm25Client = null;
        }
    }

    /**
     * Light initialization that only stores the configuration, which is enough for findFields and
     * findCollections because they read just the connection settings.
     */
    @Override
    public void init(MatchProcessorConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Builds the one back end that search will use and nulls the other two, so the null checks in
     * search and release reflect which path is active. The langchain4j store is given the
     * collection's own metric and consistency level, and the v1 and v2 paths load the collection
     * up front before any search.
     */
    private void initClients(MatchProcessorConfiguration configuration) {
        if (useLangchain4j) {
            this.embeddingStore = MilvusEmbeddingStore.builder()
                    .uri(configuration.getUri())
                    .token(configuration.getToken())
                    .databaseName(configuration.getDatabaseName())
                    .collectionName(configuration.getCollectionName())
                    .idFieldName(configuration.getIdFieldName())
                    .textFieldName(configuration.getTextFieldName())
                    .metadataFieldName(configuration.getMetadataFieldName())
                    .vectorFieldName(configuration.getVectorFieldName())
                    .metricType(collectionInfo.getMetricType())
                    .consistencyLevel(collectionInfo.getConsistencyLevel())
                    .build();
            this.searchParamBuilder = null;
            this.client = null;
            this.bm25Client = null;
        } else if (collectionInfo.isBm25()) {
            this.embeddingStore = null;
            this.searchParamBuilder = null;
            this.client = null;
            this.bm25Client = new MilvusClientV2(ConnectConfig.builder()
                    .uri(configuration.getUri())
                    .token(configuration.getToken())
                    .dbName(configuration.getDatabaseName())
                    .build());
            bm25Client.loadCollection(LoadCollectionReq.builder()
                    .collectionName(configuration.getCollectionName())
                    .build());
        } else {
            this.embeddingStore = null;
            this.bm25Client = null;
            // Only the configured id, text and metadata fields are requested, which is what lets
            // resolveTextValue read the text field from each hit.
            List<String> outputFields = buildOutputFields();
            this.searchParamBuilder = SearchParam.newBuilder()
                    .withCollectionName(configuration.getCollectionName())
                    .withMetricType(collectionInfo.getMetricType())
                    .withVectorFieldName(configuration.getVectorFieldName())
                    .withTopK(configuration.getMaxResults())
                    .withOutFields(outputFields)
                    .withConsistencyLevel(collectionInfo.getConsistencyLevel());
            // The filter expression is built once here; an empty string means no filter row
            // applies, and withExpr is then skipped.
            String filter = buildMilvusExpression(configuration.getFilter());
            if (!filter.isEmpty()) {
                searchParamBuilder.withExpr(filter);
            }
            ConnectParam connectParam = ConnectParam.newBuilder()
                    .withUri(configuration.getUri())
                    .withToken(configuration.getToken())
                    .withDatabaseName(configuration.getDatabaseName())
                    .build();
            this.client = new MilvusServiceClient(connectParam);
            client.loadCollection(LoadCollectionParam.newBuilder()
                    .withCollectionName(configuration.getCollectionName())
                    .build());
        }
    }

    /**
     * Entry point for each record. The guard catches a handler whose init found the configuration
     * invalid; otherwise useLangchain4j selects the langchain4j store, and every other collection
     * (dense, binary, sparse or BM25) goes through searchWithMilvusSDK.
     */
    @Override
    public void search(Record defaultInput,
                       OutputEmitter<Record> defaultOutput,
                       OutputEmitter<Record> rejectOutput) {
        if (embeddingStore == null && searchParamBuilder == null && bm25Client == null) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    i18n.errorCollectionNameNotConfigured());
        }
        if (useLangchain4j) {
            searchWithLangchain4j(defaultInput, defaultOutput, rejectOutput);
        } else {
            searchWithMilvusSDK(defaultInput, defaultOutput, rejectOutput);
        }
    }

    /**
     * Closes the v1 and v2 clients and clears the fields, so a second call to release does
     * nothing.
     */
    @Override
    public void release() {
        if (client != null) {
            client.close();
            client = null;
        }
        if (bm25Client != null) {
            bm25Client.close();
            bm25Client = null;
        }
    }

    /**
     * Searches through the langchain4j store, which is handed maxResults, minScore and a
     * FilterUtils filter in the request. Its matches go straight to emitResult without passing
     * through extractMatches.
     */
    @SuppressWarnings("unchecked")
    private void searchWithLangchain4j(Record defaultInput,
                                        OutputEmitter<Record> defaultOutput,
                                        OutputEmitter<Record> rejectOutput) {
        String columnName = configuration.getSearchColumn();
        // Expects the search column to hold an array of numbers that is already embedded.
        Collection<Float> vectorList = readVector(defaultInput, columnName);
        // Unboxes the floats into the primitive array that Embedding.from takes.
        float[] vector = new float[vectorList.size()];
        int i = 0;
        for (Float v : vectorList) {
            vector[i++] = v;
        }
        EmbeddingSearchRequest searchRequest = EmbeddingSearchRequest.builder()
                .queryEmbedding(Embedding.from(vector))
                .maxResults(configuration.getMaxResults())
                .minScore(configuration.getMinScore())
                .filter(FilterUtils.buildFilter(configuration.getFilter()))
                .build();
        EmbeddingSearchResult<TextSegment> searchResult;
        // A ClassCastException from the store is reported as a user error explaining that the
        // metadata JSON must be an object.
        try {
            searchResult = embeddingStore.search(searchRequest);
        } catch (ClassCastException e) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    "Metadata field '" + configuration.getMetadataFieldName() + "' contains "
                    + "a non-object JSON value (e.g. a plain string). "
                    + "langchain4j requires the metadata column to store a JSON object "
                    + "(e.g. {\"source\":\"doc1\"}). Either re-insert the data with a proper "
                    + "JSON object value, or change the metadata field type to "
                    + "VarChar so the Milvus SDK path is used instead.");
        }
        List<EmbeddingMatch<TextSegment>> matches = searchResult.matches();
        service.emitResult(defaultInput, matches, defaultOutput, rejectOutput);
    }

    /**
     * Dispatch point for collections outside the langchain4j path. BM25 goes to the v2 text
     * search; everything else reads the query vector, builds a one-vector SearchParam on the
     * shared builder, runs it with the v1 client, checks the status and converts the hits.
     */
    @SuppressWarnings("unchecked")
    private void searchWithMilvusSDK(Record defaultInput,
                                     OutputEmitter<Record> defaultOutput,
                                     OutputEmitter<Record> rejectOutput) {
        if (collectionInfo.isBm25()) {
            searchWithMilvusSDKV2Bm25(defaultInput, defaultOutput, rejectOutput);
            return;
        }
        String columnName = configuration.getSearchColumn();
        Collection<Float> vectorList = readVector(defaultInput, columnName);
        SearchParam searchParam;
        try {
            searchParam = buildSearchParam(vectorList);
        } catch (ParamException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("TopK value is illegal")) {
                throw new ParamException(msg.replace("TopK", "Max results"));
            }
            throw e;
        }
        R<SearchResults> searchResp = client.search(searchParam);
        // Fails with a backend error before the wrapper tries to read results from an unsuccessful
        // response.
        validateSearchResponse(searchResp);
        SearchResultsWrapper wrapper = new SearchResultsWrapper(searchResp.getData().getResults());
        List<EmbeddingMatch<TextSegment>> matches = extractMatches(wrapper);
        service.emitResult(defaultInput, matches, defaultOutput, rejectOutput);
    }

    /**
     * The search column as floats, whether the array holds floats or doubles (JSON input gives doubles).
     */
    private static Collection<Float> readVector(Record record, String columnName) {
        List<Float> vector = new ArrayList<>();
        // Null elements are kept as null; any other element must be a Number, or the cast fails.
        for (Object value : record.getArray(Object.class, columnName)) {
            vector.add(value == null ? null : ((Number) value).floatValue());
        }
        return vector;
    }

    /**
     * Chooses the encoding of the query vector from the collection's vector field type. Any type
     * not listed, including FloatVector and the FloatVector default used when the field was not
     * found, is sent as a list of floats; the copy turns the Collection into the List the builder
     * takes.
     */
    private SearchParam buildSearchParam(Collection<Float> vectorList) {
        String vectorDataType = collectionInfo.getVectorDataType();
        if ("BinaryVector".equals(vectorDataType)) {
            return buildBinaryVectorSearchParam(vectorList);
        }
        if ("Float16Vector".equals(vectorDataType)) {
            return buildFloat16VectorSearchParam(vectorList);
        }
        if ("BFloat16Vector".equals(vectorDataType)) {
            return buildBFloat16VectorSearchParam(vectorList);
        }
        if ("SparseFloatVector".equals(vectorDataType)) {
            return buildSparseVectorSearchParam(vectorList);
        }
        return searchParamBuilder
                .withFloatVectors(Collections.singletonList(new ArrayList<>(vectorList)))
                .build();
    }

    /**
     * Binary collections take packed bits, so the fp32 values are packed by
     * MilvusVectorInsertUtils. rewind puts the buffer position back at 0, so the buffer is read
     * from its start.
     */
    private SearchParam buildBinaryVectorSearchParam(Collection<Float> vectorList) {
        List<Float> queryVector = new ArrayList<>(vectorList);
        ByteBuffer buf = MilvusVectorInsertUtils.encodeBinaryFromFp32(queryVector);
        buf.rewind();
        return searchParamBuilder.withBinaryVectors(Collections.singletonList(buf)).build();
    }

    /**
     * Each value becomes a 2-byte half float written little-endian, so a 768-element query yields
     * a 1536-byte buffer. rewind resets the position, which the writes moved to the end.
     */
    private SearchParam buildFloat16VectorSearchParam(Collection<Float> vectorList) {
        ByteBuffer buf = ByteBuffer.allocate(vectorList.size() * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Float f : vectorList) {
            buf.putShort(floatToFloat16(f));
        }
        buf.rewind();
        return searchParamBuilder.withFloat16Vectors(Collections.singletonList(buf)).build();
    }

    /**
     * Same layout as the Float16 buffer, but each value keeps only the upper 16 bits of its float,
     * via floatToBFloat16.
     */
    private SearchParam buildBFloat16VectorSearchParam(Collection<Float> vectorList) {
        ByteBuffer buf = ByteBuffer.allocate(vectorList.size() * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Float f : vectorList) {
            buf.putShort(floatToBFloat16(f));
        }
        buf.rewind();
        return searchParamBuilder.withBFloat16Vectors(Collections.singletonList(buf)).build();
    }

    /**
     * Builds a sparse vector keyed by element position, keeping only positive entries; for
     * example, [0, 0.5, -0.1, 0.2] becomes {1=0.5, 3=0.2}. Null, zero and negative entries are
     * left out but still advance the index, so later positions keep their original numbers. The
     * TreeMap keeps the indices in ascending order.
     */
    private SearchParam buildSparseVectorSearchParam(Collection<Float> vectorList) {
        SortedMap<Long, Float> sparseVector = new TreeMap<>();
        long idx = 0;
        for (Float f : vectorList) {
            if (f != null && f > 0) {
                sparseVector.put(idx, f);
            }
            idx++;
        }
        return searchParamBuilder.withSparseFloatVectors(Collections.singletonList(sparseVector)).build();
    }

    /**
     * Treats a null response or any non-success status as a backend failure. For the message it
     * prefers the response's exception message, then its status message, then a fixed text.
     */
    private void validateSearchResponse(R<SearchResults> searchResp) {
        if (searchResp == null || searchResp.getStatus() != R.Status.Success.getCode()) {
            String errorMsg;
            if (searchResp != null && searchResp.getException() != null) {
                errorMsg = searchResp.getException().getMessage();
            } else if (searchResp != null) {
                errorMsg = searchResp.getMessage();
            } else {
                errorMsg = "null response";
            }
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND,
                    i18n.errorMilvusSearchFailed(errorMsg));
        }
    }

    /**
     * Reads the hits for query 0, the only vector sent per search. Each raw score is normalized
     * using the collection's metric, vector type and dimension, with BM25 taking the place of the
     * type when flagged. Hits under minScore are dropped, and each remaining hit becomes a match
     * keyed by its string primary key when that is non-empty, otherwise by its numeric one. The
     * embedding slot is null because vectors are not requested as output fields.
     */
    private List<EmbeddingMatch<TextSegment>> extractMatches(SearchResultsWrapper wrapper) {
        List<IDScore> idScores = wrapper.getIDScore(0);
        double minScore = configuration.getMinScore();
        List<EmbeddingMatch<TextSegment>> matches = new ArrayList<>();
        for (IDScore idScore : idScores) {
            double normalizedScore = normalizeScore(
                    idScore.getScore(),
                    collectionInfo.getMetricType(),
                    collectionInfo.isBm25() ? "BM25" : collectionInfo.getVectorDataType(),
                    collectionInfo.getVectorDim());
            if (normalizedScore < minScore) {
                continue;
            }
            String textValue = resolveTextValue(idScore);
            TextSegment segment = (textValue != null) ? TextSegment.from(textValue) : null;
            matches.add(new EmbeddingMatch<>(
                    normalizedScore,
                    (idScore.getStrID() != null && !idScore.getStrID().isEmpty())
                            ? idScore.getStrID()
                            : String.valueOf(idScore.getLongID()),
                    null,
                    segment));
        }
        return matches;
    }

    /**
     * Returns the configured text field's value from the hit as a string, or null when no text
     * field is set or the hit lacks that field; in that case the match carries no segment.
     */
    private String resolveTextValue(IDScore idScore) {
        String textFieldName = configuration.getTextFieldName();
        if (textFieldName == null || textFieldName.isBlank()) {
            return null;
        }
        Object textObj = idScore.get(textFieldName);
        return (textObj != null) ? textObj.toString() : null;
    }

    /**
     * BM25 path: the query is the plain string in the search column, which must be non-blank, and
     * it is sent as text through EmbeddedText rather than as a vector.
     */
    @SuppressWarnings("deprecation")
    protected void searchWithMilvusSDKV2Bm25(Record defaultInput,
                                              OutputEmitter<Record> defaultOutput,
                                              OutputEmitter<Record> rejectOutput) {
        String queryText = defaultInput.getString(configuration.getSearchColumn());
        if (queryText == null || queryText.isBlank()) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    i18n.errorMilvusSearchFailed("BM25 query text is empty"));
        }
        SearchResp searchResp = executeBm25Search(queryText);
        List<EmbeddingMatch<TextSegment>> matches = extractBm25Matches(searchResp);
        service.emitResult(defaultInput, matches, defaultOutput, rejectOutput);
    }

    /**
     * Builds a v2 text search with the BM25 metric, the configured topK, the output fields and
     * filter, and the collection's consistency level converted to the v2 enum. drop_ratio_search
     * defaults to 0.0 when unset. Any exception from the client is wrapped as a backend
     * ComponentException carrying its message.
     */
    @SuppressWarnings("deprecation")
    private SearchResp executeBm25Search(String queryText) {
        List<BaseVector> data = Collections.singletonList(new EmbeddedText(queryText));
        SearchReq.SearchReqBuilder<?, ?> builder = SearchReq.builder()
                .collectionName(configuration.getCollectionName())
                .annsField(configuration.getVectorFieldName())
                .metricType(IndexParam.MetricType.BM25)
                .topK(configuration.getMaxResults())
                .outputFields(buildOutputFields())
                .data(data)
                .consistencyLevel(toV2ConsistencyLevel(collectionInfo.getConsistencyLevel()));
        String filter = buildMilvusExpression(configuration.getFilter());
        if (!filter.isEmpty()) {
            builder.filter(filter);
        }
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("drop_ratio_search",
                configuration.getDropRatioSearch() != null ? configuration.getDropRatioSearch().doubleValue() : 0.0);
        builder.searchParams(searchParams);
        try {
            return bm25Client.search(builder.build());
        } catch (Exception e) {
            throw new ComponentException(ComponentException.ErrorOrigin.BACKEND,
                    i18n.errorMilvusSearchFailed(e.getMessage()));
        }
    }

    /**
     * Takes the first result list, since only one query text is sent per search; a null or empty
     * response gives no matches. A missing score counts as 0.0, which normalizes to 0, so such a
     * hit is kept only when minScore is 0. Scores are normalized as raw/(1 + raw); for example, 3
     * becomes 0.75.
     */
    @SuppressWarnings("deprecation")
    private List<EmbeddingMatch<TextSegment>> extractBm25Matches(SearchResp searchResp) {
        List<List<SearchResp.SearchResult>> searchResults =
                searchResp != null ? searchResp.getSearchResults() : Collections.emptyList();
        if (searchResults.isEmpty()) {
            return Collections.emptyList();
        }
        double minScore = configuration.getMinScore();
        List<EmbeddingMatch<TextSegment>> matches = new ArrayList<>();
        for (SearchResp.SearchResult result : searchResults.get(0)) {
            double raw = result.getScore() != null ? result.getScore().floatValue() : 0.0;
            double normalizedScore = normalizeScore(raw, null, "BM25");
            if (normalizedScore < minScore) {
                continue;
            }
            String textValue = resolveBm25TextValue(result);
            TextSegment segment = (textValue != null) ? TextSegment.from(textValue) : null;
            matches.add(new EmbeddingMatch<>(
                    normalizedScore,
                    resolveSearchResultId(result),
                    null,
                    segment));
        }
        return matches;
    }

    /**
     * Same as resolveTextValue, but reads the v2 hit's entity map, which may be null.
     */
    private String resolveBm25TextValue(SearchResp.SearchResult result) {
        String textFieldName = configuration.getTextFieldName();
        if (textFieldName == null || textFieldName.isBlank()) {
            return null;
        }
        Map<String, Object> entity = result.getEntity();
        if (entity == null) {
            return null;
        }
        Object textObj = entity.get(textFieldName);
        return (textObj != null) ? textObj.toString() : null;
    }

    /**
     * Lists the configured id, text and metadata field names, skipping any that is null or blank.
     * Both SDK paths use it, so their hits carry those values.
     */
    private List<String> buildOutputFields() {
        List<String> outputFields = new ArrayList<>();
        if (configuration.getIdFieldName() != null && !configuration.getIdFieldName().isBlank()) {
            outputFields.add(configuration.getIdFieldName());
        }
        if (configuration.getTextFieldName() != null && !configuration.getTextFieldName().isBlank()) {
            outputFields.add(configuration.getTextFieldName());
        }
        if (configuration.getMetadataFieldName() != null && !configuration.getMetadataFieldName().isBlank()) {
            outputFields.add(configuration.getMetadataFieldName());
        }
        return outputFields;
    }

    /**
     * Prefers the hit's own id, then the configured id field in the entity, and falls back to an
     * empty string when neither is present.
     */
    @SuppressWarnings("deprecation")
    protected String resolveSearchResultId(SearchResp.SearchResult result) {
        if (result.getId() != null) {
            return String.valueOf(result.getId());
        }
        Map<String, Object> entity = result.getEntity();
        String idFieldName = configuration.getIdFieldName();
        if (entity != null && idFieldName != null && !idFieldName.isBlank()) {
            Object idObj = entity.get(idFieldName);
            if (idObj != null) {
                return String.valueOf(idObj);
            }
        }
        return "";
    }

    /**
     * Maps the v1 consistency enum onto the v2 one for BM25 requests; null and any level other
     * than strong or eventually become BOUNDED.
     */
    protected ConsistencyLevel toV2ConsistencyLevel(ConsistencyLevelEnum level) {
        if (level == null) {
            return ConsistencyLevel.BOUNDED;
        }
        switch (level) {
            case STRONG:
                return ConsistencyLevel.STRONG;
            case EVENTUALLY:
                return ConsistencyLevel.EVENTUALLY;
            default:
                return ConsistencyLevel.BOUNDED;
        }
    }

    /**
     * Converts a 32-bit float to IEEE 754 half precision. It splits the float into sign, 8-bit
     * exponent and 23-bit mantissa, then rebuilds them with a 5-bit exponent and 10-bit mantissa.
     * Surplus mantissa bits are cut off, not rounded.
     */
    static short floatToFloat16(float f) {
        int bits = Float.floatToIntBits(f);
        int sign = (bits >>> 31) & 0x1;
        int exp = (bits >>> 23) & 0xFF;
        int mant = bits & 0x7FFFFF;
        int fp16Exp;
        int fp16Mant;
        // Infinity stays infinity; NaN stays NaN with only the top mantissa bit set.
        if (exp == 0xFF) {
            fp16Exp = 0x1F;
            fp16Mant = mant != 0 ? 0x200 : 0;
        } else if (exp == 0) {
            fp16Exp = 0;
            fp16Mant = 0;
        } else {
            // Rebias the exponent from 127 to 15; for example, 1.0f has exponent 127, so newExp is
            // 15 and the result is 0x3C00.
            int newExp = exp - 127 + 15;
            // Exponents past the half-precision range saturate to infinity.
            if (newExp >= 0x1F) {
                fp16Exp = 0x1F;
                fp16Mant = 0;
            } else if (newExp <= 0) {
                if (newExp < -10) {
                    fp16Exp = 0;
                    fp16Mant = 0;
                } else {
                    fp16Exp = 0;
                    fp16Mant = (mant | 0x800000) >> (14 - newExp);
                }
            } else {
                // In the normal case the top 10 mantissa bits are kept.
                fp16Exp = newExp;
                fp16Mant = mant >> 13;
            }
        }
        return (short) ((sign << 15) | (fp16Exp << 10) | (fp16Mant & 0x3FF));
    }

    /**
     * bfloat16 shares the float's sign and 8-bit exponent, so the result is just the upper 16
     * bits; for example, 1.0f (0x3F800000) becomes 0x3F80, and the lower mantissa bits are cut
     * off.
     */
    static short floatToBFloat16(float f) {
        int bits = Float.floatToRawIntBits(f);
        return (short) (bits >>> 16);
    }

    /**
     * Convenience overload without a known dimension; the -1 makes HAMMING fall back to 1/(1 + d).
     */
    static double normalizeScore(double rawScore, MetricType metricType, String vectorDataType) {
        return normalizeScore(rawScore, metricType, vectorDataType, -1);
    }

    /**
     * BM25 scores and inner products on sparse vectors have no upper bound, so they are squashed
     * by raw/(1 + raw): raw 3 gives 0.75, and raw 0 or below gives 0. All other cases go to the
     * metric-based overload.
     */
    static double normalizeScore(double rawScore, MetricType metricType,
                                  String vectorDataType, int vectorDim) {
        if ("BM25".equals(vectorDataType)
                || ("SparseFloatVector".equals(vectorDataType) && metricType == MetricType.IP)) {
            return rawScore <= 0 ? 0.0 : rawScore / (1.0 + rawScore);
        }
        return normalizeScore(rawScore, metricType, vectorDim);
    }

    /**
     * Maps a raw Milvus score onto a similarity where larger is better. COSINE shifts [-1, 1] onto
     * [0, 1], so 0.6 gives 0.8; IP does the same but clamps the result. L2 distance becomes 1/(1 +
     * d), so 3 gives 0.25, and JACCARD becomes 1 minus the distance, floored at 0. HAMMING divides
     * by the dimension when it is known, so 16 differing bits out of 128 gives 0.875. A null or
     * other metric is clamped to [0, 1] as is.
     */
    static double normalizeScore(double rawScore, MetricType metricType, int vectorDim) {
        if (metricType == null) {
            return Math.max(0.0, Math.min(1.0, rawScore));
        }
        switch (metricType) {
            case COSINE:
                return (rawScore + 1.0) / 2.0;
            case IP:
                return Math.max(0.0, Math.min(1.0, (rawScore + 1.0) / 2.0));
            case L2:
                return 1.0 / (1.0 + rawScore);
            case JACCARD:
                return Math.max(0.0, 1.0 - rawScore);
            case HAMMING:
                if (vectorDim > 0) {
                    return Math.max(0.0, 1.0 - (rawScore / vectorDim));
                }
                return 1.0 / (1.0 + rawScore);
            default:
                return Math.max(0.0, Math.min(1.0, rawScore));
        }
    }

    /**
     * Overload for callers that have neither a vector type nor a dimension.
     */
    static double normalizeScore(double rawScore, MetricType metricType) {
        return normalizeScore(rawScore, metricType, -1);
    }

    /**
     * Joins every enabled, complete filter row with && into one Milvus expression on the metadata
     * JSON field. With metadata field meta, the rows category == news and year >= 2020 give
     * meta["category"] == "news" && meta["year"] >= 2020. If every row is skipped the result is
     * empty, yet a non-empty filter list still requires a metadata field name.
     */
    private String buildMilvusExpression(List<FilterConfig> filterConfigs) {
        if (filterConfigs == null || filterConfigs.isEmpty()) {
            return "";
        }
        String metadataFieldName = (configuration != null) ? configuration.getMetadataFieldName() : null;
        if (metadataFieldName == null || metadataFieldName.isBlank()) {
            throw new ComponentException(ComponentException.ErrorOrigin.USER,
                    "Metadata field name is required when filter conditions are configured.");
        }
        StringBuilder sb = new StringBuilder();
        for (FilterConfig config : filterConfigs) {
            if (!isValidFilterConfig(config)) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(" && ");
            }
            appendFilterCondition(sb, metadataFieldName, config);
        }
        return sb.toString();
    }

    /**
     * A row counts only when it is enabled and both its key and value are non-blank.
     */
    private boolean isValidFilterConfig(FilterConfig config) {
        return config.isEnable()
                && config.getKey() != null
                && !config.getKey().isBlank()
                && config.getValue() != null
                && !config.getValue().isBlank();
    }

    /**
     * Keys are addressed as JSON paths on the metadata field. The equality operators format the
     * value by type, while the ordering operators append the value exactly as typed, so it must
     * already be a Milvus literal such as 10.
     */
    private void appendFilterCondition(StringBuilder sb, String metadataFieldName, FilterConfig config) {
        String key = metadataFieldName + "[\"" + config.getKey() + "\"]";
        String val = config.getValue();
        switch (config.getAction()) {
            case EQUAL:
                appendEqualCondition(sb, key, val);
                break;
            case NOT_EQUAL:
                appendNotEqualCondition(sb, key, val);
                break;
            case GREATER_THAN:
                sb.append(key).append(" > ").append(val);
                break;
            case GREATER_THAN_OR_EQUAL:
                sb.append(key).append(" >= ").append(val);
                break;
            case LESS_THAN:
                sb.append(key).append(" < ").append(val);
                break;
            case LESS_THAN_OR_EQUAL:
                sb.append(key).append(" <= ").append(val);
                break;
            case IN:
                appendListCondition(sb, key, " in [", val);
                break;
            case NOT_IN:
                appendListCondition(sb, key, " not in [", val);
                break;
            default:
                throw new ComponentException(ComponentException.ErrorOrigin.USER,
                        i18n.errorUnsupportedFilterAction(config.getAction().name()));
        }
    }

    private void appendEqualCondition(StringBuilder sb, String key, String val) {
        sb.append(key).append(" == ").append(formatScalarValue(val));
    }

    private void appendNotEqualCondition(StringBuilder sb, String key, String val) {
        sb.append(key).append(" != ").append(formatScalarValue(val));
    }

    /**
     * Leaves quoted strings, integers and decimals unchanged, lowercases booleans and quotes
     * everything else: 42 stays 42, TRUE becomes true, and abc becomes "abc".
     */
    private String formatScalarValue(String val) {
        String trimmed = val.trim();
        // The length check stops a lone quote character from counting as a quoted string.
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
            return trimmed;
        } else if ("true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed)) {
            return trimmed.toLowerCase();
        } else {
            try {
                Long.parseLong(trimmed);
                return trimmed;
            } catch (NumberFormatException e) {
                try {
                    Double.parseDouble(trimmed);
                    return trimmed;
                } catch (NumberFormatException e2) {
                    return "\"" + trimmed + "\"";
                }
            }
        }
    }

    /**
     * Splits the value on commas and writes each item as a list element, then overwrites the
     * trailing comma with the closing bracket. For example, a, "b", 3 under IN gives key in
     * ["a","b",3]. Quoted items are re-wrapped after trimming; other items go through
     * formatScalarValue.
     */
    private void appendListCondition(StringBuilder sb, String key, String operator, String val) {
        sb.append(key).append(operator);
        for (String item : val.split(",")) {
            String trimmed = item.trim();
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() >= 2) {
                String inner = trimmed.substring(1, trimmed.length() - 1);
                sb.append("\"").append(inner).append("\"").append(",");
            } else {
                sb.append(formatScalarValue(trimmed)).append(",");
            }
        }
        sb.setCharAt(sb.length() - 1, ']');
    }

    /**
     * Uses the enum name, or UNRECOGNIZED_ plus the raw number for type codes the enum does not
     * know, so unknown types still get distinct names.
     */
    private static String resolveDataTypeName(FieldSchema f) {
        if (f.getDataType() != DataType.UNRECOGNIZED) {
            return f.getDataType().name();
        }
        return "UNRECOGNIZED_" + f.getDataTypeValue();
    }

    /**
     * Describes the named collection with a throwaway client and returns one FieldInfo per schema
     * field. The client is closed in finally even when describing fails, and only the connection
     * settings of the configuration are needed.
     */
    @Override
    public List<FieldInfo> findFields(String collectionName) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withUri(configuration.getUri())
                .withToken(configuration.getToken())
                .withDatabaseName(configuration.getDatabaseName())
                .build();
        MilvusServiceClient tmpClient = new MilvusServiceClient(connectParam);
        try {
            R<DescribeCollectionResponse> descResp = tmpClient
                    .describeCollection(DescribeCollectionParam.newBuilder()
                            .withCollectionName(collectionName)
                            .build());
            return descResp.getData().getSchema().getFieldsList().stream()
                    .map(f -> {
                        Map<String, String> typeParams = new HashMap<>();
                        f.getTypeParamsList().forEach(kv -> typeParams.put(kv.getKey(), kv.getValue()));
                        return FieldInfo.builder()
                                .name(f.getName())
                                .dataType(resolveDataTypeName(f))
                                .primaryKey(f.getIsPrimaryKey())
                                .autoId(f.getAutoID())
                                .typeParams(typeParams)
                                .build();
                    })
                    .toList();
        } finally {
            tmpClient.close();
        }
    }

    /**
     * Builds the CollectionInfo that drives init, using a throwaway client that is closed in
     * finally. The field list is built the same way as in findFields, and both index lookups reuse
     * the same client.
     */
    public CollectionInfo fetchCollectionInfo(MatchProcessorConfiguration configuration) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withUri(configuration.getUri())
                .withToken(configuration.getToken())
                .withDatabaseName(configuration.getDatabaseName())
                .build();
        MilvusServiceClient tmpClient = new MilvusServiceClient(connectParam);
        try {
            R<DescribeCollectionResponse> descResp = tmpClient
                    .describeCollection(DescribeCollectionParam.newBuilder()
                            .withCollectionName(configuration.getCollectionName())
                            .build());
            DescribeCollectionResponse data = descResp.getData();
            List<FieldInfo> fields = data.getSchema().getFieldsList().stream()
                    .map(f -> {
                        Map<String, String> typeParams = new HashMap<>();
                        f.getTypeParamsList().forEach(kv -> typeParams.put(kv.getKey(), kv.getValue()));
                        return FieldInfo.builder()
                                .name(f.getName())
                                .dataType(resolveDataTypeName(f))
                                .primaryKey(f.getIsPrimaryKey())
                                .autoId(f.getAutoID())
                                .typeParams(typeParams)
                                .build();
                    })
                    .toList();
            ConsistencyLevelEnum consistencyLevel = toConsistencyLevelEnum(data.getConsistencyLevel());
            // fetchMetricType reports BM25 as COSINE, so the BM25 flag is taken separately from
            // the raw metric name; each of the two calls describes the index.
            MetricType metricType = fetchMetricType(tmpClient, configuration.getCollectionName(),
                    configuration.getVectorFieldName());
            boolean bm25 = fetchRawMetricType(tmpClient, configuration.getCollectionName(),
                    configuration.getVectorFieldName()).equalsIgnoreCase("BM25");
            // May throw IllegalStateException when the configured id or vector field is missing
            // from the schema.
            boolean langchain4jCompatible = isLangchain4jCompatible(configuration, fields, metricType);
            // Without a matching vector field, the type defaults to FloatVector and the dimension
            // to -1.
            String vectorDataType = fields.stream()
                    .filter(f -> f.getName().equals(configuration.getVectorFieldName()))
                    .map(FieldInfo::getDataType)
                    .findFirst()
                    .orElse("FloatVector");
            int vectorDim = fields.stream()
                    .filter(f -> f.getName().equals(configuration.getVectorFieldName()))
                    .findFirst()
                    .map(f -> {
                        // The dimension comes from the dim type parameter; an absent or
                        // non-numeric value gives -1, which normalizeScore treats as unknown.
                        String dimStr = f.getTypeParams() != null ? f.getTypeParams().get("dim") : null;
                        if (dimStr != null) {
                            try {
                                return Integer.parseInt(dimStr);
                            } catch (NumberFormatException e) {
                                // ignore, fall through to -1
                            }
                        }
                        return -1;
                    })
                    .orElse(-1);
            return CollectionInfo.builder()
                    .fields(fields)
                    .consistencyLevel(consistencyLevel)
                    .metricType(metricType)
                    .useLangchain4j(langchain4jCompatible)
                    .vectorDataType(vectorDataType)
                    .bm25(bm25)
                    .vectorDim(vectorDim)
                    .build();
        } finally {
            tmpClient.close();
        }
    }

    /**
     * Decides whether the langchain4j store can serve this collection. That requires a metric
     * other than L2 or IP, a configured VarChar id field without auto id, text and metadata fields
     * present with metadata of type JSON, and a FloatVector vector field. A configured id or
     * vector field missing from the schema throws, while any other mismatch just selects the SDK
     * path.
     */
    protected boolean isLangchain4jCompatible(MatchProcessorConfiguration configuration,
                                              List<FieldInfo> fields, MetricType metricType) {
        if (metricType == MetricType.L2 || metricType == MetricType.IP) {
            return false;
        }
        Map<String, FieldInfo> fieldMap = fields.stream()
                .collect(Collectors.toMap(FieldInfo::getName, f -> f));
        String idName = configuration.getIdFieldName();
        if (idName == null || idName.isBlank()) {
            return false;
        }
        if (!fieldMap.containsKey(idName)) {
            throw new IllegalStateException(
                    "Primary Key '" + idName + "' does not exist in collection '"
                            + configuration.getCollectionName() + "'");
        }
        String vectorName = configuration.getVectorFieldName();
        if (!fieldMap.containsKey(vectorName)) {
            throw new IllegalStateException(
                    "vector field '" + vectorName + "' does not exist in collection '"
                            + configuration.getCollectionName() + "'");
        }
        if (!fieldMap.containsKey(configuration.getTextFieldName())
                || !fieldMap.containsKey(configuration.getMetadataFieldName())) {
            return false;
        }
        FieldInfo metadataField = fieldMap.get(configuration.getMetadataFieldName());
        if (!"JSON".equals(metadataField.getDataType())) {
            return false;
        }
        FieldInfo idField = fieldMap.get(idName);
        if (!isIdFieldCompatible(idField)) {
            return false;
        }
        FieldInfo vectorField = fieldMap.get(vectorName);
        return "FloatVector".equals(vectorField.getDataType());
    }

    private static boolean isIdFieldCompatible(FieldInfo idField) {
        if (!"VarChar".equals(idField.getDataType())) {
            return false;
        }
        if (idField.isAutoId()) {
            return false;
        }
        String maxLengthStr = idField.getTypeParams() != null
                ? idField.getTypeParams().get("max_length")
                : null;
        if (maxLengthStr == null) {
            return true;
        }
        try {
            int maxLength = Integer.parseInt(maxLengthStr);
            return maxLength <= 36;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Returns the metric as the v1 enum; upper-casing lets a name like ip become IP. BM25 and
     * names the enum does not know fall back to COSINE.
     */
    protected MetricType fetchMetricType(MilvusServiceClient client, String collectionName,
                                         String vectorFieldName) {
        String raw = fetchRawMetricType(client, collectionName, vectorFieldName);
        if ("BM25".equalsIgnoreCase(raw)) {
            return MetricType.COSINE;
        }
        try {
            return MetricType.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException e) {
            return MetricType.COSINE;
        }
    }

    /**
     * Returns the metric_type parameter of the first index description that has one for the vector
     * field. A failed or empty response, or any exception, yields COSINE.
     */
    protected String fetchRawMetricType(MilvusServiceClient client, String collectionName,
                                         String vectorFieldName) {
        try {
            R<DescribeIndexResponse> indexResp = client.describeIndex(
                    DescribeIndexParam.newBuilder()
                            .withCollectionName(collectionName)
                            .withFieldName(vectorFieldName)
                            .build());
            if (indexResp != null && indexResp.getStatus() == R.Status.Success.getCode()
                    && indexResp.getData() != null) {
                List<IndexDescription> indexDescriptions = indexResp.getData().getIndexDescriptionsList();
                for (IndexDescription desc : indexDescriptions) {
                    for (KeyValuePair kv : desc.getParamsList()) {
                        if ("metric_type".equalsIgnoreCase(kv.getKey())) {
                            return kv.getValue() != null ? kv.getValue() : DEFAULT_METRIC_TYPE;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return DEFAULT_METRIC_TYPE;
    }

    /**
     * Maps the collection's gRPC consistency level to the v1 enum; null and any level other than
     * Strong and Eventually become BOUNDED.
     */
    @SuppressWarnings("deprecation")
    protected ConsistencyLevelEnum toConsistencyLevelEnum(
            io.milvus.grpc.ConsistencyLevel grpcLevel) {
        if (grpcLevel == null) {
            return ConsistencyLevelEnum.BOUNDED;
        }
        switch (grpcLevel) {
            case Strong:
                return ConsistencyLevelEnum.STRONG;
            case Eventually:
                return ConsistencyLevelEnum.EVENTUALLY;
            default:
                return ConsistencyLevelEnum.BOUNDED;
        }
    }

    /**
     * Maps each collection name, in sorted key order, to the dim of its first vector field that
     * declares one, or to -1 when none does. Each collection costs one extra describe call, and
     * the throwaway client is closed in finally.
     */
    @Override
    public Map<String, Integer> findCollections() {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withUri(configuration.getUri())
                .withToken(configuration.getToken())
                .withDatabaseName(configuration.getDatabaseName())
                .build();
        MilvusServiceClient tmpClient = new MilvusServiceClient(connectParam);
        try {
            R<ShowCollectionsResponse> showResp = tmpClient.showCollections(
                    ShowCollectionsParam.newBuilder().build());
            List<String> collectionNames = showResp.getData().getCollectionNamesList();
            return collectionNames.stream()
                    .collect(Collectors.toMap(
                            name -> name,
                            name -> {
                                R<DescribeCollectionResponse> descResp = tmpClient.describeCollection(
                                        DescribeCollectionParam.newBuilder()
                                                .withCollectionName(name)
                                                .build());
                                return descResp.getData().getSchema().getFieldsList().stream()
                                        .filter(f -> f.getDataType() == DataType.FloatVector
                                                || f.getDataType() == DataType.BinaryVector
                                                || f.getDataType() == DataType.Float16Vector
                                                || f.getDataType() == DataType.BFloat16Vector
                                                || f.getDataType() == DataType.SparseFloatVector)
                                        .flatMap(f -> f.getTypeParamsList().stream())
                                        .filter(kv -> "dim".equals(kv.getKey()))
                                        .mapToInt(kv -> Integer.parseInt(kv.getValue()))
                                        .findFirst()
                                        .orElse(-1);
                            },
                            (a, b) -> a,
                            TreeMap::new));
        } finally {
            tmpClient.close();
        }
    }
}
