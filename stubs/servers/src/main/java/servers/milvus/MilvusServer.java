// Stand-in for a Milvus vector database server: the Milvus gRPC service (on the SDK's own service base) on
// 127.0.0.1 with in-memory databases, collections, indexes (metric type), partitions and rows. It answers connect,
// databases, collections (create/has/describe/show/load/load state), indexes (create/describe), partitions (show),
// insert/upsert/delete, query (filter expression, offset, limit) and search (top-K by the collection's metric: L2, IP,
// COSINE on float/float16/bfloat16 vectors, HAMMING and JACCARD on binary vectors, IP on sparse vectors, BM25 on the
// text that a BM25 function turns into a sparse field). A token, when set, is required from the client.
package servers.milvus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.stub.StreamObserver;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.milvus.grpc.*;

/**
 * Serves the Milvus gRPC API from memory: a map of database names holds collections, and each
 * collection keeps its schema, its indexes, its partitions and its rows as field-to-value maps.
 * Every call goes through answer, which turns a thrown error into the reply's status. start wraps
 * the service in an interceptor that checks the Base64-decoded authorization header against the
 * token. The same interceptor puts the dbname header into the gRPC context, and db() falls back to
 * it when a request names no database. Writes turn columns into rows with read, and query and
 * search turn rows back into columns with columns. Query and search need a loaded collection, and
 * loading needs an index on every vector field.
 */
public class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {

    private static final Context.Key<String> DB = Context.key("dbname");

    private static final Metadata.Key<String> DB_HEADER = Metadata.Key.of("dbname", Metadata.ASCII_STRING_MARSHALLER);

    private static final Metadata.Key<String> AUTH_HEADER = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private final String token;

    private final Map<String, Map<String, Coll>> databases = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);

    private Server server;

    /** One collection: schema, metric per indexed field, load state, partitions and rows (field -> Java value). */
    private static final class Coll {

        CollectionSchema schema;

        ConsistencyLevel consistency;

        final Map<String, IndexDescription> indexes = new LinkedHashMap<>();

        final List<String> partitions = new ArrayList<>(List.of("_default"));

        final List<Map<String, Object>> rows = new ArrayList<>();

        boolean loaded;
    }

    /** @param token the token clients must send (null: any client is let in). */
    public MilvusServer(final String token) {
        this.token = token;
        databases.put("default", new ConcurrentHashMap<>());
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the endpoint, e.g. http://127.0.0.1:40123. */
    public String start(final int port) throws IOException {
        final ServerInterceptor interceptor = new ServerInterceptor() {

            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(final ServerCall<Q, A> call, final Metadata headers,
                    final ServerCallHandler<Q, A> next) {
                final String auth = headers.get(AUTH_HEADER);
                final String given = auth == null ? "" : new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
                if (token != null && !token.equals(given)) {
                    call.close(io.grpc.Status.UNAUTHENTICATED.withDescription("invalid token"), new Metadata());
                    return new ServerCall.Listener<>() {
                    };
                }
                final String db = headers.get(DB_HEADER);
                return Contexts.interceptCall(Context.current().withValue(DB, db == null || db.isEmpty() ? "default" : db),
                        call, headers, next);
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(ServerInterceptors.intercept(this, interceptor)).build().start();
        return "http://127.0.0.1:" + server.getPort();
    }

    public String start() throws IOException {
        return start(0);
    }

    public void stop() {
        if (server != null) {
            server.shutdownNow();
        }
    }

    /** Runs the server by hand: {@code MilvusServer [port] [token]} (default 19530, no token). */
    public static void main(final String[] args) throws Exception {
        final MilvusServer s = new MilvusServer(args.length > 1 ? args[1] : null);
        System.out.println("Milvus stand-in on " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 19530));
        s.server.awaitTermination();
    }

    // ------------------------------------------------------------------ helpers

    private static Status ok() {
        return Status.newBuilder().build();
    }

    private static Status error(final ErrorCode errorCode, final int code, final String reason) {
        return Status.newBuilder().setErrorCode(errorCode).setCode(code).setReason(reason).build();
    }

    private Map<String, Coll> db(final String requested) {
        final String name = requested == null || requested.isEmpty() ? DB.get() : requested;
        final Map<String, Coll> db = databases.get(name == null ? "default" : name);
        if (db == null) {
            throw new MilvusError(error(ErrorCode.UnexpectedError, 800, "database not found[database=" + name + "]"));
        }
        return db;
    }

    private Coll coll(final String dbName, final String name) {
        final Coll c = db(dbName).get(name);
        if (c == null) {
            throw new MilvusError(error(ErrorCode.CollectionNotExists, 100, "collection not found[collection=" + name + "]"));
        }
        return c;
    }

    private Coll loaded(final String dbName, final String name) {
        final Coll c = coll(dbName, name);
        if (!c.loaded) {
            throw new MilvusError(error(ErrorCode.UnexpectedError, 101, "collection not loaded[collection=" + name + "]"));
        }
        return c;
    }

    private static final class MilvusError extends RuntimeException {

        final Status status;

        MilvusError(final Status status) {
            super(status.getReason());
            this.status = status;
        }
    }

    /** Answers with the reply, or with the reply's builder carrying an error status when the call fails. */
    private interface Call<T> {

        T get();
    }

    private static <T> void answer(final StreamObserver<T> observer, final Call<T> call,
            final java.util.function.Function<Status, T> onError) {
        T reply;
        try {
            reply = call.get();
        } catch (final MilvusError e) {
            reply = onError.apply(e.status);
        } catch (final RuntimeException e) {
            reply = onError.apply(error(ErrorCode.UnexpectedError, 65535, String.valueOf(e.getMessage())));
        }
        observer.onNext(reply);
        observer.onCompleted();
    }

    private static FieldSchema primary(final Coll c) {
        return c.schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey).findFirst()
                .orElseThrow(() -> new IllegalStateException("no primary key"));
    }

    private static String param(final List<KeyValuePair> params, final String key) {
        return params.stream().filter(kv -> kv.getKey().equals(key)).map(KeyValuePair::getValue).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ connection, databases

    @Override
    public void connect(final ConnectRequest request, final StreamObserver<ConnectResponse> observer) {
        // The reply carries a fixed build tag of v2.5.0 and a STANDALONE deploy mode for every
        // client, while a real Milvus server reports its own build and deployment.
        answer(observer, () -> ConnectResponse.newBuilder().setStatus(ok()).setIdentifier(ids.incrementAndGet())
                .setServerInfo(ServerInfo.newBuilder().setBuildTags("v2.5.0").setDeployMode("STANDALONE")).build(),
                s -> ConnectResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void getVersion(final GetVersionRequest request, final StreamObserver<GetVersionResponse> observer) {
        answer(observer, () -> GetVersionResponse.newBuilder().setStatus(ok()).setVersion("v2.5.0").build(),
                s -> GetVersionResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void checkHealth(final CheckHealthRequest request, final StreamObserver<CheckHealthResponse> observer) {
        // Health is always reported as true, whereas Milvus derives it from the state of its
        // components.
        answer(observer, () -> CheckHealthResponse.newBuilder().setStatus(ok()).setIsHealthy(true).build(),
                s -> CheckHealthResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void listDatabases(final ListDatabasesRequest request, final StreamObserver<ListDatabasesResponse> observer) {
        answer(observer, () -> ListDatabasesResponse.newBuilder().setStatus(ok())
                .addAllDbNames(databases.keySet().stream().sorted().collect(Collectors.toList())).build(),
                s -> ListDatabasesResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void createDatabase(final CreateDatabaseRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            databases.putIfAbsent(request.getDbName(), new ConcurrentHashMap<>());
            return ok();
        }, s -> s);
    }

    // ------------------------------------------------------------------ collections, indexes, partitions

    @Override
    public void createCollection(final CreateCollectionRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            final Map<String, Coll> db = db(request.getDbName());
            if (db.containsKey(request.getCollectionName())) {
                throw new MilvusError(error(ErrorCode.UnexpectedError, 65535, "collection already exists"));
            }
            final CollectionSchema given;
            try {
                given = CollectionSchema.parseFrom(request.getSchema());
            } catch (final InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("bad schema", e);
            }
            final CollectionSchema.Builder schema = given.toBuilder().setName(request.getCollectionName()).clearFields();
            long id = 100;
            for (final FieldSchema f : given.getFieldsList()) {
                final boolean output = given.getFunctionsList().stream().anyMatch(fn -> fn.getOutputFieldNamesList().contains(f.getName()));
                schema.addFields(f.toBuilder().setFieldID(id++).setIsFunctionOutput(f.getIsFunctionOutput() || output));
            }
            final Coll c = new Coll();
            c.schema = schema.build();
            // The consistency level is only stored and echoed back. Each read here sees every
            // earlier write at once, unlike Milvus, where Bounded or Eventually consistency can
            // serve reads that lag behind recent writes.
            c.consistency = request.getConsistencyLevel();
            db.put(request.getCollectionName(), c);
            return ok();
        }, s -> s);
    }

    @Override
    public void hasCollection(final HasCollectionRequest request, final StreamObserver<BoolResponse> observer) {
        answer(observer, () -> BoolResponse.newBuilder().setStatus(ok())
                .setValue(db(request.getDbName()).containsKey(request.getCollectionName())).build(),
                s -> BoolResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void describeCollection(final DescribeCollectionRequest request,
            final StreamObserver<DescribeCollectionResponse> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            // The collection ID is the absolute value of the name's hash and the shard count is
            // fixed at 1, rather than values that Milvus allocates.
            return DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(c.schema)
                    .setCollectionName(request.getCollectionName()).setConsistencyLevel(c.consistency).setShardsNum(1)
                    .setCollectionID(Math.abs(request.getCollectionName().hashCode())).setNumPartitions(c.partitions.size())
                    .setDbName(DB.get() == null ? "default" : DB.get()).build();
        }, s -> DescribeCollectionResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void showCollections(final ShowCollectionsRequest request, final StreamObserver<ShowCollectionsResponse> observer) {
        answer(observer, () -> {
            final Map<String, Coll> db = db(request.getDbName());
            final ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(ok());
            db.keySet().stream().filter(name -> request.getCollectionNamesCount() == 0 || request.getCollectionNamesList().contains(name))
                    .sorted().forEach(name -> b.addCollectionNames(name).addCollectionIds(Math.abs(name.hashCode()))
                    .addInMemoryPercentages(db.get(name).loaded ? 100 : 0).addQueryServiceAvailable(db.get(name).loaded));
            return b.build();
        }, s -> ShowCollectionsResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void dropCollection(final DropCollectionRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            db(request.getDbName()).remove(request.getCollectionName());
            return ok();
        }, s -> s);
    }

    @Override
    public void createIndex(final CreateIndexRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            final String name = request.getIndexName().isEmpty() ? request.getFieldName() : request.getIndexName();
            // The index is marked Finished at once and no structure is built, because search here
            // scans rows directly. Milvus builds indexes in the background and reports their
            // progress.
            final IndexDescription.Builder index = IndexDescription.newBuilder().setIndexName(name)
                    .setFieldName(request.getFieldName()).setIndexID(c.indexes.size() + 1L).setState(IndexState.Finished);
            request.getExtraParamsList().forEach(index::addParams);
            c.indexes.put(request.getFieldName(), index.build());
            return ok();
        }, s -> s);
    }

    @Override
    public void describeIndex(final DescribeIndexRequest request, final StreamObserver<DescribeIndexResponse> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            final List<IndexDescription> found = c.indexes.values().stream()
                    .filter(i -> request.getFieldName().isEmpty() || i.getFieldName().equals(request.getFieldName()))
                    .filter(i -> request.getIndexName().isEmpty() || i.getIndexName().equals(request.getIndexName()))
                    .map(i -> i.toBuilder().setIndexedRows(c.rows.size()).setTotalRows(c.rows.size()).build())
                    .collect(Collectors.toList());
            if (found.isEmpty()) {
                throw new MilvusError(error(ErrorCode.IndexNotExist, 700, "index not found[collection=" + request.getCollectionName() + "]"));
            }
            return DescribeIndexResponse.newBuilder().setStatus(ok()).addAllIndexDescriptions(found).build();
        }, s -> DescribeIndexResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void loadCollection(final LoadCollectionRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            final boolean vectorsIndexed = c.schema.getFieldsList().stream().filter(f -> isVector(f.getDataType()))
                    .allMatch(f -> c.indexes.containsKey(f.getName()));
            if (!vectorsIndexed) {
                throw new MilvusError(error(ErrorCode.IndexNotExist, 700, "there is no vector index on the collection"));
            }
            c.loaded = true;
            return ok();
        }, s -> s);
    }

    @Override
    public void releaseCollection(final ReleaseCollectionRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            coll(request.getDbName(), request.getCollectionName()).loaded = false;
            return ok();
        }, s -> s);
    }

    @Override
    public void getLoadState(final GetLoadStateRequest request, final StreamObserver<GetLoadStateResponse> observer) {
        answer(observer, () -> {
            final Coll c = db(request.getDbName()).get(request.getCollectionName());
            return GetLoadStateResponse.newBuilder().setStatus(ok()).setState(c == null ? LoadState.LoadStateNotExist
                    : c.loaded ? LoadState.LoadStateLoaded : LoadState.LoadStateNotLoad).build();
        }, s -> GetLoadStateResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void getLoadingProgress(final GetLoadingProgressRequest request,
            final StreamObserver<GetLoadingProgressResponse> observer) {
        // Loading progress is either 0 or 100 and refresh progress is fixed at 100, since loading
        // here is a single flag set at once.
        answer(observer, () -> GetLoadingProgressResponse.newBuilder().setStatus(ok())
                .setProgress(coll(request.getDbName(), request.getCollectionName()).loaded ? 100 : 0).setRefreshProgress(100).build(),
                s -> GetLoadingProgressResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void showPartitions(final ShowPartitionsRequest request, final StreamObserver<ShowPartitionsResponse> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            final ShowPartitionsResponse.Builder b = ShowPartitionsResponse.newBuilder().setStatus(ok());
            for (int i = 0; i < c.partitions.size(); i++) {
                // Partition IDs are the partitions' positions counted from 1, not IDs that Milvus
                // allocates.
                b.addPartitionNames(c.partitions.get(i)).addPartitionIDs(i + 1L).addInMemoryPercentages(c.loaded ? 100 : 0);
            }
            return b.build();
        }, s -> ShowPartitionsResponse.newBuilder().setStatus(s).build());
    }

    @Override
    public void createPartition(final CreatePartitionRequest request, final StreamObserver<Status> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            if (!c.partitions.contains(request.getPartitionName())) {
                c.partitions.add(request.getPartitionName());
            }
            return ok();
        }, s -> s);
    }

    @Override
    public void flush(final FlushRequest request, final StreamObserver<FlushResponse> observer) {
        // Flush does nothing and returns only a status, while Milvus seals and persists the
        // collection's growing data.
        answer(observer, () -> FlushResponse.newBuilder().setStatus(ok()).build(), s -> FlushResponse.newBuilder().setStatus(s).build());
    }

    // ------------------------------------------------------------------ insert, upsert, delete

    @Override
    public void insert(final InsertRequest request, final StreamObserver<MutationResult> observer) {
        answer(observer, () -> write(request.getDbName(), request.getCollectionName(), request.getPartitionName(),
                request.getFieldsDataList(), request.getNumRows(), false),
                s -> MutationResult.newBuilder().setStatus(s).build());
    }

    @Override
    public void upsert(final UpsertRequest request, final StreamObserver<MutationResult> observer) {
        answer(observer, () -> write(request.getDbName(), request.getCollectionName(), request.getPartitionName(),
                request.getFieldsDataList(), request.getNumRows(), true),
                s -> MutationResult.newBuilder().setStatus(s).build());
    }

    private MutationResult write(final String dbName, final String collection, final String partitionName,
            final List<FieldData> columns, final int numRows, final boolean upsert) {
        final Coll c = coll(dbName, collection);
        final String partition = partitionName.isEmpty() ? "_default" : partitionName;
        if (!c.partitions.contains(partition)) {
            throw new MilvusError(error(ErrorCode.UnexpectedError, 200, "partition not found[partition=" + partition + "]"));
        }
        final FieldSchema pk = primary(c);
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < numRows; i++) {
            rows.add(new LinkedHashMap<>());
        }
        for (final FieldData column : columns) {
            final FieldSchema f = c.schema.getFieldsList().stream().filter(s -> s.getName().equals(column.getFieldName())).findFirst()
                    .orElse(null);
            if (f == null && !column.getIsDynamic()) {
                throw new IllegalArgumentException("field " + column.getFieldName() + " does not exist");
            }
            final List<Object> values = read(column);
            if (values.size() != numRows) {
                throw new IllegalArgumentException("field " + column.getFieldName() + " has " + values.size() + " rows, expected " + numRows);
            }
            for (int i = 0; i < numRows; i++) {
                rows.get(i).put(column.getIsDynamic() ? "$meta" : column.getFieldName(), values.get(i));
            }
        }
        for (final FieldSchema f : c.schema.getFieldsList()) {
            final boolean generated = f.getIsFunctionOutput() || f.getIsPrimaryKey() && f.getAutoID() && !upsert;
            if (!generated && !f.getNullable() && !f.hasDefaultValue() && numRows > 0 && !rows.get(0).containsKey(f.getName())) {
                throw new IllegalArgumentException("the field " + f.getName() + " is missing");
            }
        }
        final List<Object> keys = new ArrayList<>();
        synchronized (c) {
            for (final Map<String, Object> row : rows) {
                if (pk.getAutoID() && !upsert) {
                    row.put(pk.getName(), ids.incrementAndGet());
                }
                row.put("#partition", partition);
                final Object key = row.get(pk.getName());
                if (upsert) {
                    c.rows.removeIf(r -> key.equals(r.get(pk.getName())));
                }
                c.rows.add(row);
                keys.add(key);
            }
        }
        final MutationResult.Builder result = MutationResult.newBuilder().setStatus(ok()).setIDs(ids(pk, keys))
                .setTimestamp(System.currentTimeMillis() << 18);
        return upsert ? result.setUpsertCnt(numRows).build() : result.setInsertCnt(numRows).build();
    }

    @Override
    public void delete(final DeleteRequest request, final StreamObserver<MutationResult> observer) {
        answer(observer, () -> {
            final Coll c = coll(request.getDbName(), request.getCollectionName());
            final Predicate<Map<String, Object>> filter = MilvusExpr.parse(request.getExpr());
            final String partition = request.getPartitionName();
            long count;
            synchronized (c) {
                final int before = c.rows.size();
                c.rows.removeIf(r -> (partition.isEmpty() || partition.equals(r.get("#partition"))) && filter.test(r));
                count = before - c.rows.size();
            }
            return MutationResult.newBuilder().setStatus(ok()).setDeleteCnt(count).build();
        }, s -> MutationResult.newBuilder().setStatus(s).build());
    }

    // ------------------------------------------------------------------ query, search

    private static List<Map<String, Object>> select(final Coll c, final String expr, final List<String> partitions) {
        final Predicate<Map<String, Object>> filter = MilvusExpr.parse(expr);
        synchronized (c) {
            return c.rows.stream().filter(r -> partitions.isEmpty() || partitions.contains(r.get("#partition")))
                    .filter(filter).collect(Collectors.toList());
        }
    }

    @Override
    public void query(final QueryRequest request, final StreamObserver<QueryResults> observer) {
        answer(observer, () -> {
            final Coll c = loaded(request.getDbName(), request.getCollectionName());
            final List<String> outputs = request.getOutputFieldsList();
            if (outputs.size() == 1 && outputs.get(0).toLowerCase(Locale.ROOT).startsWith("count(")) {
                final long n = select(c, request.getExpr(), request.getPartitionNamesList()).size();
                return QueryResults.newBuilder().setStatus(ok()).addOutputFields("count(*)")
                        .addFieldsData(FieldData.newBuilder().setFieldName("count(*)").setType(DataType.Int64)
                                .setScalars(ScalarField.newBuilder().setLongData(LongArray.newBuilder().addData(n))))
                        .build();
            }
            List<Map<String, Object>> rows = select(c, request.getExpr(), request.getPartitionNamesList());
            final String offset = param(request.getQueryParamsList(), "offset");
            final String limit = param(request.getQueryParamsList(), "limit");
            final int from = offset == null ? 0 : (int) Math.min(rows.size(), Long.parseLong(offset));
            final int to = limit == null ? rows.size() : (int) Math.min(rows.size(), from + Long.parseLong(limit));
            rows = rows.subList(from, to);
            final QueryResults.Builder b = QueryResults.newBuilder().setStatus(ok()).setCollectionName(request.getCollectionName())
                    .setPrimaryFieldName(primary(c).getName());
            final List<String> fields = outputFields(c, outputs, true);
            for (final FieldData column : columns(c, fields, outputs, rows)) {
                b.addFieldsData(column).addOutputFields(column.getFieldName());
            }
            return b.build();
        }, s -> QueryResults.newBuilder().setStatus(s).build());
    }

    @Override
    public void search(final SearchRequest request, final StreamObserver<SearchResults> observer) {
        answer(observer, () -> {
            final Coll c = loaded(request.getDbName(), request.getCollectionName());
            final List<KeyValuePair> params = request.getSearchParamsList();
            String annsField = param(params, "anns_field");
            if (annsField == null || annsField.isEmpty()) {
                final List<FieldSchema> vectors = c.schema.getFieldsList().stream().filter(f -> isVector(f.getDataType()))
                        .collect(Collectors.toList());
                if (vectors.size() != 1) {
                    throw new IllegalArgumentException("multiple anns_fields exist, please specify a anns_field in search_params");
                }
                annsField = vectors.get(0).getName();
            }
            final String field = annsField;
            final FieldSchema vectorField = c.schema.getFieldsList().stream().filter(f -> f.getName().equals(field)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("failed to get field schema by name: " + field));
            final IndexDescription index = c.indexes.get(field);
            final String metric = index == null ? null : param(index.getParamsList(), "metric_type");
            final String asked = param(params, "metric_type");
            if (asked != null && !asked.isEmpty() && metric != null && !asked.equalsIgnoreCase(metric)) {
                throw new IllegalArgumentException("metric type not match: invalid parameter[expected=" + metric + "][actual=" + asked + "]");
            }
            final String metricType = (metric == null ? asked : metric).toUpperCase(Locale.ROOT);
            final int topK = Integer.parseInt(param(params, "topk"));
            final String offsetParam = param(params, "offset");
            final int offset = offsetParam == null ? 0 : Integer.parseInt(offsetParam);
            final PlaceholderGroup group;
            try {
                group = PlaceholderGroup.parseFrom(request.getPlaceholderGroup());
            } catch (final InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("bad placeholder group", e);
            }
            final PlaceholderValue placeholder = group.getPlaceholders(0);
            final List<Map<String, Object>> candidates = select(c, request.getDsl(), request.getPartitionNamesList());
            final FieldSchema pk = primary(c);
            final List<String> fields = outputFields(c, request.getOutputFieldsList(), false);
            final SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(placeholder.getValuesCount())
                    .setTopK(topK).setPrimaryFieldName(pk.getName());
            final List<Map<String, Object>> hits = new ArrayList<>();
            final List<Object> keys = new ArrayList<>();
            final boolean bm25 = "BM25".equals(metricType);
            final String textField = bm25 ? c.schema.getFunctionsList().stream()
                    .filter(fn -> fn.getOutputFieldNamesList().contains(field)).map(fn -> fn.getInputFieldNames(0)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no BM25 function outputs " + field)) : null;
            for (final ByteString query : placeholder.getValuesList()) {
                final Map<Map<String, Object>, Double> scores = new java.util.IdentityHashMap<>();
                if (bm25) {
                    scores.putAll(Bm25.score(query.toStringUtf8(), candidates, textField));
                } else {
                    for (final Map<String, Object> row : candidates) {
                        scores.put(row, score(metricType, vectorField.getDataType(), query, row.get(field)));
                    }
                }
                final boolean ascending = List.of("L2", "HAMMING", "JACCARD").contains(metricType);
                // Every candidate row is scored and ranked exactly. Milvus searches through the
                // built index, so with approximate index types its results can differ from this
                // exact ranking.
                final List<Map<String, Object>> ranked = candidates.stream().filter(scores::containsKey)
                        .sorted(Comparator.comparingDouble((Map<String, Object> r) -> ascending ? scores.get(r) : -scores.get(r)))
                        .skip(offset).limit(topK).collect(Collectors.toList());
                data.addTopks(ranked.size());
                for (final Map<String, Object> row : ranked) {
                    data.addScores(scores.get(row).floatValue());
                    hits.add(row);
                    keys.add(row.get(pk.getName()));
                }
            }
            data.setIds(ids(pk, keys));
            for (final FieldData column : columns(c, fields, request.getOutputFieldsList(), hits)) {
                data.addFieldsData(column).addOutputFields(column.getFieldName());
            }
            return SearchResults.newBuilder().setStatus(ok()).setCollectionName(request.getCollectionName()).setResults(data).build();
        }, s -> SearchResults.newBuilder().setStatus(s).build());
    }

    /** Schema fields to return ("*" for all; the primary key always for a query); "$meta" when dynamic keys are asked. */
    private static List<String> outputFields(final Coll c, final List<String> asked, final boolean withKey) {
        final List<String> names = new ArrayList<>();
        final boolean all = asked.contains("*");
        for (final FieldSchema f : c.schema.getFieldsList()) {
            if ((all && !f.getIsFunctionOutput()) || asked.contains(f.getName()) || withKey && f.getIsPrimaryKey()) {
                names.add(f.getName());
            }
        }
        final boolean dynamicAsked = all || asked.stream().anyMatch(a -> c.schema.getFieldsList().stream().noneMatch(f -> f.getName().equals(a)));
        if (c.schema.getEnableDynamicField() && dynamicAsked) {
            names.add("$meta");
        }
        return names;
    }

    private static double score(final String metric, final DataType type, final ByteString query, final Object stored) {
        switch (type) {
        case BinaryVector: {
            final byte[] a = query.toByteArray();
            final byte[] b = (byte[]) stored;
            int xor = 0;
            int and = 0;
            int or = 0;
            for (int i = 0; i < a.length; i++) {
                xor += Integer.bitCount((a[i] ^ b[i]) & 0xFF);
                and += Integer.bitCount((a[i] & b[i]) & 0xFF);
                or += Integer.bitCount((a[i] | b[i]) & 0xFF);
            }
            if ("HAMMING".equals(metric)) {
                return xor;
            }
            if ("JACCARD".equals(metric)) {
                return or == 0 ? 0 : 1.0 - (double) and / or;
            }
            throw new IllegalArgumentException("metric " + metric + " does not apply to binary vectors");
        }
        case SparseFloatVector: {
            final Map<Long, Float> a = sparse(query.toByteArray());
            final Map<Long, Float> b = sparse((byte[]) stored);
            double dot = 0;
            for (final Map.Entry<Long, Float> e : a.entrySet()) {
                dot += e.getValue() * b.getOrDefault(e.getKey(), 0f);
            }
            if (!"IP".equals(metric)) {
                throw new IllegalArgumentException("metric " + metric + " does not apply to sparse vectors");
            }
            return dot;
        }
        default: {
            final float[] a = floats(type, query.toByteArray());
            final float[] b = stored instanceof float[] ? (float[]) stored : floats(type, (byte[]) stored);
            double dot = 0;
            double na = 0;
            double nb = 0;
            double l2 = 0;
            for (int i = 0; i < a.length; i++) {
                dot += a[i] * b[i];
                na += a[i] * a[i];
                nb += b[i] * b[i];
                l2 += (a[i] - b[i]) * (a[i] - b[i]);
            }
            switch (metric) {
            case "L2":
                return l2;
            case "IP":
                return dot;
            case "COSINE":
                return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
            default:
                throw new IllegalArgumentException("metric " + metric + " does not apply to float vectors");
            }
        }
        }
    }

    /** Float values of a query or stored vector in wire form (float32, float16 or bfloat16, little-endian). */
    private static float[] floats(final DataType type, final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (type == DataType.FloatVector) {
            final float[] out = new float[bytes.length / 4];
            for (int i = 0; i < out.length; i++) {
                out[i] = buf.getFloat();
            }
            return out;
        }
        final float[] out = new float[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            final int h = buf.getShort() & 0xFFFF;
            out[i] = type == DataType.BFloat16Vector ? Float.intBitsToFloat(h << 16) : half(h);
        }
        return out;
    }

    private static float half(final int h) {
        final int exp = (h >>> 10) & 0x1F;
        final int mant = h & 0x3FF;
        final float value = exp == 0 ? mant * 0x1p-24f
                : exp == 0x1F ? (mant == 0 ? Float.POSITIVE_INFINITY : Float.NaN) : (1 + mant / 1024f) * (float) Math.pow(2, exp - 15);
        return (h & 0x8000) != 0 ? -value : value;
    }

    private static Map<Long, Float> sparse(final byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        final Map<Long, Float> out = new LinkedHashMap<>();
        while (buf.remaining() >= 8) {
            out.put(buf.getInt() & 0xFFFFFFFFL, buf.getFloat());
        }
        return out;
    }

    private static boolean isVector(final DataType t) {
        return t == DataType.FloatVector || t == DataType.BinaryVector || t == DataType.Float16Vector
                || t == DataType.BFloat16Vector || t == DataType.SparseFloatVector;
    }

    // ------------------------------------------------------------------ columns <-> rows

    private static IDs ids(final FieldSchema pk, final List<Object> keys) {
        if (pk.getDataType() == DataType.VarChar) {
            return IDs.newBuilder().setStrId(StringArray.newBuilder().addAllData(keys.stream().map(String::valueOf)
                    .collect(Collectors.toList()))).build();
        }
        return IDs.newBuilder().setIntId(LongArray.newBuilder().addAllData(keys.stream().map(k -> ((Number) k).longValue())
                .collect(Collectors.toList()))).build();
    }

    /** The values of one column, one per row, as Java values (vectors: float[] or wire bytes; JSON: Gson elements). */
    private static List<Object> read(final FieldData column) {
        final List<Object> out = new ArrayList<>();
        final ScalarField s = column.getScalars();
        final VectorField v = column.getVectors();
        switch (column.getType()) {
        case Bool:
            out.addAll(s.getBoolData().getDataList());
            break;
        case Int8:
        case Int16:
        case Int32:
            out.addAll(s.getIntData().getDataList());
            break;
        case Int64:
            out.addAll(s.getLongData().getDataList());
            break;
        case Float:
            out.addAll(s.getFloatData().getDataList());
            break;
        case Double:
            out.addAll(s.getDoubleData().getDataList());
            break;
        case String:
        case VarChar:
            out.addAll(s.getStringData().getDataList());
            break;
        case JSON:
            s.getJsonData().getDataList().forEach(b -> out.add(JsonParser.parseString(b.toStringUtf8())));
            break;
        case Array:
            out.addAll(s.getArrayData().getDataList());
            break;
        case FloatVector: {
            final List<Float> all = v.getFloatVector().getDataList();
            for (int i = 0; i + v.getDim() <= all.size(); i += (int) v.getDim()) {
                final float[] vector = new float[(int) v.getDim()];
                for (int j = 0; j < vector.length; j++) {
                    vector[j] = all.get(i + j);
                }
                out.add(vector);
            }
            break;
        }
        case BinaryVector:
            split(out, v.getBinaryVector(), (int) v.getDim() / 8);
            break;
        case Float16Vector:
            split(out, v.getFloat16Vector(), (int) v.getDim() * 2);
            break;
        case BFloat16Vector:
            split(out, v.getBfloat16Vector(), (int) v.getDim() * 2);
            break;
        case SparseFloatVector:
            v.getSparseFloatVector().getContentsList().forEach(b -> out.add(b.toByteArray()));
            break;
        default:
            throw new IllegalArgumentException("unsupported data type " + column.getType());
        }
        return out;
    }

    private static void split(final List<Object> out, final ByteString bytes, final int size) {
        for (int i = 0; i + size <= bytes.size(); i += size) {
            out.add(bytes.substring(i, i + size).toByteArray());
        }
    }

    /** The columns of the given fields for the given rows ("$meta": the dynamic keys asked, or all with "*"). */
    private static List<FieldData> columns(final Coll c, final List<String> fields, final List<String> asked,
            final List<Map<String, Object>> rows) {
        final List<FieldData> out = new ArrayList<>();
        for (final String name : fields) {
            if ("$meta".equals(name)) {
                final JSONArray.Builder json = JSONArray.newBuilder();
                for (final Map<String, Object> row : rows) {
                    final JsonObject meta = row.get("$meta") instanceof JsonObject ? (JsonObject) row.get("$meta") : new JsonObject();
                    final JsonObject picked = new JsonObject();
                    meta.entrySet().stream().filter(e -> asked.contains("*") || asked.contains(e.getKey()))
                            .forEach(e -> picked.add(e.getKey(), e.getValue()));
                    json.addData(ByteString.copyFromUtf8(picked.toString()));
                }
                out.add(FieldData.newBuilder().setFieldName("$meta").setType(DataType.JSON).setIsDynamic(true)
                        .setScalars(ScalarField.newBuilder().setJsonData(json)).build());
                continue;
            }
            final FieldSchema f = c.schema.getFieldsList().stream().filter(s -> s.getName().equals(name)).findFirst().get();
            final FieldData.Builder b = FieldData.newBuilder().setFieldName(name).setType(f.getDataType()).setFieldId(f.getFieldID());
            final List<Object> values = rows.stream().map(r -> r.get(name)).collect(Collectors.toList());
            final ScalarField.Builder s = ScalarField.newBuilder();
            final long dim = f.getTypeParamsList().stream().filter(kv -> kv.getKey().equals("dim")).map(kv -> Long.parseLong(kv.getValue()))
                    .findFirst().orElse(0L);
            final VectorField.Builder v = VectorField.newBuilder().setDim(dim);
            switch (f.getDataType()) {
            case Bool:
                s.setBoolData(BoolArray.newBuilder().addAllData(cast(values)));
                break;
            case Int8:
            case Int16:
            case Int32:
                s.setIntData(IntArray.newBuilder().addAllData(cast(values)));
                break;
            case Int64:
                s.setLongData(LongArray.newBuilder().addAllData(cast(values)));
                break;
            case Float:
                s.setFloatData(FloatArray.newBuilder().addAllData(cast(values)));
                break;
            case Double:
                s.setDoubleData(DoubleArray.newBuilder().addAllData(cast(values)));
                break;
            case String:
            case VarChar:
                s.setStringData(StringArray.newBuilder().addAllData(cast(values)));
                break;
            case JSON:
                s.setJsonData(JSONArray.newBuilder().addAllData(values.stream()
                        .map(x -> ByteString.copyFromUtf8(String.valueOf((JsonElement) x))).collect(Collectors.toList())));
                break;
            case Array:
                s.setArrayData(ArrayArray.newBuilder().setElementType(f.getElementType()).addAllData(cast(values)));
                break;
            case FloatVector: {
                final FloatArray.Builder all = FloatArray.newBuilder();
                values.forEach(x -> {
                    for (final float value : (float[]) x) {
                        all.addData(value);
                    }
                });
                v.setFloatVector(all);
                break;
            }
            case BinaryVector:
                v.setBinaryVector(concat(values));
                break;
            case Float16Vector:
                v.setFloat16Vector(concat(values));
                break;
            case BFloat16Vector:
                v.setBfloat16Vector(concat(values));
                break;
            case SparseFloatVector: {
                final SparseFloatArray.Builder sparse = SparseFloatArray.newBuilder();
                long max = 0;
                for (final Object x : values) {
                    sparse.addContents(ByteString.copyFrom((byte[]) x));
                    max = Math.max(max, sparse((byte[]) x).keySet().stream().mapToLong(k -> k + 1).max().orElse(0));
                }
                v.setSparseFloatVector(sparse.setDim(max));
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported data type " + f.getDataType());
            }
            out.add(isVector(f.getDataType()) ? b.setVectors(v).build() : b.setScalars(s).build());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(final List<Object> values) {
        return (List<T>) (List<?>) values;
    }

    private static ByteString concat(final List<Object> values) {
        ByteString all = ByteString.EMPTY;
        for (final Object x : values) {
            all = all.concat(ByteString.copyFrom((byte[]) x));
        }
        return all;
    }

    /** BM25 (k1 1.2, b 0.75) of a query text against the rows' text field, over the rows searched. */
    private static final class Bm25 {

        static List<String> terms(final String text) {
            final List<String> out = new ArrayList<>();
            for (final String t : String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!t.isEmpty()) {
                    out.add(t);
                }
            }
            return out;
        }

        /**
         * Document counts and the average length come only from the rows the filter kept, and text
         * is split on every run of non-letter, non-digit characters. Milvus tokenizes with the
         * field's analyzer and keeps BM25 statistics across the collection, so its scores can
         * differ.
         */
        static Map<Map<String, Object>, Double> score(final String query, final List<Map<String, Object>> rows, final String field) {
            final Map<Map<String, Object>, List<String>> docs = new java.util.IdentityHashMap<>();
            rows.forEach(r -> docs.put(r, terms(String.valueOf(r.get(field)))));
            final double avg = docs.values().stream().mapToInt(List::size).average().orElse(1);
            final Map<Map<String, Object>, Double> scores = new java.util.IdentityHashMap<>();
            for (final String term : new java.util.LinkedHashSet<>(terms(query))) {
                final long n = docs.values().stream().filter(d -> d.contains(term)).count();
                final double idf = Math.log(1 + (docs.size() - n + 0.5) / (n + 0.5));
                docs.forEach((row, d) -> {
                    final long tf = d.stream().filter(term::equals).count();
                    if (tf > 0) {
                        scores.merge(row, idf * tf * 2.2 / (tf + 1.2 * (0.25 + 0.75 * d.size() / avg)), Double::sum);
                    }
                });
            }
            return scores;
        }
    }
}
