package org.talend.components.semanticmatch.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.MutationResult;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.dml.InsertParam;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.service.vector.request.InsertReq;
import io.milvus.v2.service.vector.response.InsertResp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for inserting vector data into a Milvus collection.
 * Supports Float16, BFloat16, binary, sparse and float vectors, and BM25 text insertion via the SDK v2.
 */
@Slf4j
public class MilvusVectorInsertUtils {

    /**
     * Shared message for every method that takes an FP32 vector.
     */
    private static final String FP32_VECTOR_NULL_OR_EMPTY = "fp32Vector must not be null or empty";

    /**
     * One shared pair of clients per uri, token and database name in the JVM.
     */
    private static final Map<List<String>, MilvusVectorInsertUtils> instances = new HashMap<>();
    private final MilvusServiceClient client;
    private final MilvusClientV2 clientV2;

    /**
     * The v1 client serves the ByteBuffer and sparse-map inserts and the v2 client the JSON-row
     * inserts; both use the same uri, token and database.
     */
    private MilvusVectorInsertUtils(String uri, String token, String databaseName) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withUri(uri)
                .withToken(token)
                .withDatabaseName(databaseName)
                .build();
        this.client = new MilvusServiceClient(connectParam);
        this.clientV2 = new MilvusClientV2(
                ConnectConfig.builder().uri(uri).token(token).dbName(databaseName).build());
    }

    /**
     * Gets or creates the instance of these connection settings (thread-safe).
     */
    public static synchronized MilvusVectorInsertUtils getInstance(String uri, String token, String databaseName) {
        return instances.computeIfAbsent(Arrays.asList(uri, token, databaseName),
                k -> new MilvusVectorInsertUtils(uri, token, databaseName));
    }

    /**
     * Closes the underlying Milvus clients and forgets the instance (thread-safe).
     */
    public void release() {
        synchronized (MilvusVectorInsertUtils.class) {
            if (instances.values().remove(this)) {
                // Closes the clients only for the live instance; a stale reference left from an
                // earlier instance, or calling release twice, does nothing.
                client.close();
                clientV2.close();
            }
        }
    }

    /**
     * Inserts a Float16Vector into a Milvus collection.
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used (InsertParam path).
     *
     * @param collectionName  target collection name
     * @param idFieldName     name of the ID primary key field (used only when {@code idValue} is not {@code null})
     * @param idValue         the String primary key value; pass {@code null} to let Milvus auto-generate the ID
     * @param vectorFieldName name of the Float16Vector field
     * @param fp32Vector      FP32 values; Float16 encoding is performed internally
     * @return {@link R} encapsulating the {@link MutationResult}
     */
    public R<MutationResult> insertFloat16Vector(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> fp32Vector) {
        if (fp32Vector == null || fp32Vector.isEmpty()) {
            throw new IllegalArgumentException(FP32_VECTOR_NULL_OR_EMPTY);
        }
        // Each element is 2 bytes, so a 768-value vector gives a 1536-byte buffer.
        ByteBuffer buf = encodeFloat16(fp32Vector);
        List<InsertParam.Field> fields;
        // Without an ID, only the vector column is sent and the server must generate the primary
        // key.
        if (idValue == null) {
            fields = Collections.singletonList(new InsertParam.Field(vectorFieldName,
                    Collections.singletonList(buf)));
        } else {
            // The ID field is sent first and the vector second, one row each.
            fields = Arrays.asList(new InsertParam.Field(idFieldName, Collections.singletonList(idValue)),
                    new InsertParam.Field(vectorFieldName, Collections.singletonList(buf)));
        }
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        return client.insert(insertParam);
    }

    /**
     * Inserts a BFloat16Vector into a Milvus collection.
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used (InsertParam path).
     *
     * @param collectionName  target collection name
     * @param idFieldName     name of the ID primary key field (used only when {@code idValue} is not {@code null})
     * @param idValue         the String primary key value; pass {@code null} to let Milvus auto-generate the ID
     * @param vectorFieldName name of the BFloat16Vector field
     * @param fp32Vector      FP32 values; BFloat16 encoding is performed internally
     * @return {@link R} encapsulating the {@link MutationResult}
     */
    public R<MutationResult> insertBFloat16Vector(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> fp32Vector) {
        // Null or empty is rejected before encoding, since an empty buffer is not a valid vector.
        if (fp32Vector == null || fp32Vector.isEmpty()) {
            throw new IllegalArgumentException(FP32_VECTOR_NULL_OR_EMPTY);
        }
        ByteBuffer buf = encodeBFloat16(fp32Vector);
        List<InsertParam.Field> fields;
        if (idValue == null) {
            fields = Collections.singletonList(new InsertParam.Field(vectorFieldName,
                    Collections.singletonList(buf)));
        } else {
            fields = Arrays.asList(new InsertParam.Field(idFieldName, Collections.singletonList(idValue)),
                    new InsertParam.Field(vectorFieldName, Collections.singletonList(buf)));
        }
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        return client.insert(insertParam);
    }

    /**
     * Inserts raw text for a BM25 SparseFloatVector into a Milvus collection using the Milvus v2 SDK.
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used.
     *
     * @param collectionName target collection name
     * @param idFieldName    name of the ID primary key field (used only when {@code idValue} is not {@code null})
     * @param idValue        the String primary key value; pass {@code null} to let Milvus auto-generate the ID
     * @param textFieldName  name of the VarChar field where raw text is stored
     * @param text           raw text; Milvus stores it for BM25 indexing
     * @return {@link InsertResp} from the server
     */
    public InsertResp insertSparseFloatVectorBM25(String collectionName, String idFieldName, String idValue,
            String textFieldName, String text) {
        // Blank text is rejected because an empty document gives no BM25 terms to index.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("text must not be null or blank");
        }
        JsonObject row = new JsonObject();
        if (idValue != null) {
            row.addProperty(idFieldName, idValue);
        }
        // Raw text only — Milvus computes the BM25 sparse representation server-side.
        row.addProperty(textFieldName, text);

        // Inserts a single JSON row; the returned InsertResp carries the insert count and keys.
        return clientV2.insert(InsertReq.builder()
                .collectionName(collectionName)
                .data(Collections.singletonList(row))
                .build());
    }

    /**
     * Inserts a Float32Vector into a Milvus collection using the Milvus v2 SDK.
     * Supports both auto-generated ID and optional metadata fields.
     *
     * @param collectionName target collection name
     * @param idFieldName    name of the ID primary key field
     * @param idValue        the String primary key value; pass {@code null} to auto-generate the ID
     * @param vectorFieldName name of the Float Vector field
     * @param fp32Vector     the FP32 vector values; {@code null} elements are written as {@code 0.0}
     * @param optionalFields optional scalar fields as key-value pairs (key = field name, value = field value);
     *                      pass {@code null} or empty to skip
     * @return {@link InsertResp} from the server
     */
    public InsertResp insertFloatVectorWithMetadata(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> fp32Vector, Map<String, String> optionalFields) {
        // Null or empty is rejected up front, since an empty vector cannot match the field
        // dimension.
        if (fp32Vector == null || fp32Vector.isEmpty()) {
            throw new IllegalArgumentException(FP32_VECTOR_NULL_OR_EMPTY);
        }
        JsonObject row = new JsonObject();
        if (idValue != null) {
            // Supply a business-specific ID (e.g. "DOC-001")
            row.addProperty(idFieldName, idValue);
        }
        // Sized to the input; null elements are written as 0.0, so the dimension is kept.
        JsonArray vectorArray = new JsonArray(fp32Vector.size());
        for (Float f : fp32Vector) {
            vectorArray.add(f == null ? 0.0f : f);
        }
        row.add(vectorFieldName, vectorArray);
        // Metadata goes in after the vector, so an optional field with the ID or vector field name
        // replaces it.
        addOptionalFields(row, optionalFields);

        return clientV2.insert(InsertReq.builder()
                .collectionName(collectionName)
                .data(Collections.singletonList(row))
                .build());
    }

    /**
     * Attempts to parse a string as a JSON object.
     * Returns the parsed {@link JsonObject} if successful, {@code null} otherwise.
     *
     * @param value the string to parse
     * @return parsed JsonObject, or null on failure
     */
    private static JsonObject tryParseJsonObject(String value) {
        // Null or blank returns null, so such values are later written as plain strings.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(value);
            // Only JSON objects count; arrays and scalars such as "42" or "[1]" stay strings.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Extracts optional metadata fields from a map and adds them to the row.
     * Each entry key is the field name, and value is the field value as string.
     * Values that can be parsed as JSON objects are added as nested JSON (e.g. {@code {"age":100}}).
     * All other values are added as plain string properties.
     *
     * @param row             the JsonObject row to add fields to
     * @param optionalFields  map of field name to field value; pass {@code null} to skip
     */
    private static void addOptionalFields(JsonObject row, Map<String, String> optionalFields) {
        if (optionalFields == null) {
            return;
        }
        for (Map.Entry<String, String> entry : optionalFields.entrySet()) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue();
            // Entries with a null key or value are skipped, not written as JSON null.
            if (fieldName == null || fieldValue == null) {
                continue;
            }
            JsonObject jsonObj = tryParseJsonObject(fieldValue);
            if (jsonObj != null) {
                row.add(fieldName, jsonObj);
            } else {
                row.addProperty(fieldName, fieldValue);
            }
        }
    }

    /**
     * Inserts a BinaryVector into a Milvus collection, encoding from a FP32 float list.
     * Each float value is binarized: {@code > 0} maps to bit 1, otherwise bit 0.
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used (InsertParam path).
     *
     * @param collectionName  target collection name
     * @param idFieldName     name of the ID primary key field (used only when {@code idValue} is not {@code null})
     * @param idValue         the String primary key value; pass {@code null} to let Milvus auto-generate the ID
     * @param vectorFieldName name of the BinaryVector field
     * @param fp32Vector      FP32 values; encoded to bytes as: >0 → bit 1, else → bit 0
     * @return {@link R} encapsulating the {@link MutationResult}
     */
    public R<MutationResult> insertBinaryVectorFromFp32(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> fp32Vector) {
        if (fp32Vector == null || fp32Vector.isEmpty()) {
            throw new IllegalArgumentException(FP32_VECTOR_NULL_OR_EMPTY);
        }
        // Values are packed to one bit each, so 20 floats give 3 bytes.
        ByteBuffer buf = encodeBinaryFromFp32(fp32Vector);
        List<InsertParam.Field> fields;
        if (idValue == null) {
            fields = Collections.singletonList(new InsertParam.Field(vectorFieldName,
                    Collections.singletonList(buf)));
        } else {
            fields = Arrays.asList(new InsertParam.Field(idFieldName, Collections.singletonList(idValue)),
                    new InsertParam.Field(vectorFieldName, Collections.singletonList(buf)));
        }
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        return client.insert(insertParam);
    }

    /**
     * Inserts a BinaryVector into a Milvus collection from an already-packed byte list.
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used (InsertParam path).
     *
     * @param collectionName  target collection name
     * @param idFieldName     name of the ID primary key field (used only when {@code idValue} is not {@code null})
     * @param idValue         the String primary key value; pass {@code null} to let Milvus auto-generate the ID
     * @param vectorFieldName name of the BinaryVector field
     * @param packedBytes     pre-packed bytes (Milvus binary vector format)
     * @return {@link R} encapsulating the {@link MutationResult}
     */
    public R<MutationResult> insertBinaryVector(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> packedBytes) {
        if (packedBytes == null || packedBytes.isEmpty()) {
            throw new IllegalArgumentException("packedBytes must not be null or empty");
        }
        // Each Float already holds one packed byte; byteValue narrows it, so 255.0f is stored as
        // -1, the bit pattern 11111111.
        ByteBuffer buf = ByteBuffer.allocate(packedBytes.size());
        for (Float f : packedBytes) {
            buf.put(f == null ? (byte) 0 : f.byteValue());
        }
        // Rewinds so the client reads from position 0 and not from the end.
        buf.rewind();
        List<InsertParam.Field> fields;
        if (idValue == null) {
            fields = Collections.singletonList(new InsertParam.Field(vectorFieldName,
                    Collections.singletonList(buf)));
        } else {
            fields = Arrays.asList(new InsertParam.Field(idFieldName, Collections.singletonList(idValue)),
                    new InsertParam.Field(vectorFieldName, Collections.singletonList(buf)));
        }
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        return client.insert(insertParam);
    }

    /**
     * Inserts a Float32Vector (pure dense) into a Milvus collection,
     * converting to a SparseFloatVector by treating positive FP32 values as sparse entries
     * whose index is the element position.
     * For an FP32 vector of dimension N, the resulting SparseFloatVector will contain at
     * most N entries where the index equals the original element position.
     * Elements that are {@code null}, {@code 0.0f}, or negative are omitted from the sparse
     * representation (SparseFloatVector semantics: absent index = value zero).
     * Optionally inserts the row with a specified ID; if {@code idValue} is {@code null}, the
     * auto-generated ID is used (InsertParam path).
     *
     * @param collectionName  target collection name
     * @param idFieldName     name of the ID primary key field (used only when {@code idValue}
     *                        is not {@code null})
     * @param idValue         the String primary key value; pass {@code null} to let Milvus
     *                        auto-generate the ID
     * @param vectorFieldName name of the SparseFloatVector field
     * @param fp32Vector      FP32 values; positive elements become sparse entries with their
     *                        index as the column key; non-positive elements are skipped
     * @return {@link R} encapsulating the {@link MutationResult}
     */
    public R<MutationResult> insertSparseFloatVector(String collectionName, String idFieldName, String idValue,
            String vectorFieldName, List<Float> fp32Vector) {
        if (fp32Vector == null || fp32Vector.isEmpty()) {
            throw new IllegalArgumentException(FP32_VECTOR_NULL_OR_EMPTY);
        }
        SortedMap<Long, Float> sparseVector = new TreeMap<>();
        for (int i = 0; i < fp32Vector.size(); i++) {
            Float val = fp32Vector.get(i);
            // Only strictly positive values are kept; zeros, negatives and nulls are dropped, for
            // example [0.5, 0, -1, 2] becomes {0:0.5, 3:2.0}.
            if (val != null && val > 0) {
                sparseVector.put((long) i, val);
            }
        }
        // A vector of no positive values would give an empty sparse row, so it is rejected.
        if (sparseVector.isEmpty()) {
            throw new IllegalArgumentException(
                    "fp32Vector must contain at least one positive (> 0) element for a SparseFloatVector field");
        }
        List<InsertParam.Field> fields;
        if (idValue == null) {
            fields = Collections.singletonList(new InsertParam.Field(vectorFieldName,
                    Collections.singletonList(sparseVector)));
        } else {
            fields = Arrays.asList(new InsertParam.Field(idFieldName, Collections.singletonList(idValue)),
                    new InsertParam.Field(vectorFieldName, Collections.singletonList(sparseVector)));
        }
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName(collectionName)
                .withFields(fields)
                .build();
        return client.insert(insertParam);
    }

    /**
     * Encodes an FP32 float list to a Milvus binary vector ByteBuffer.
     * Each float value is binarized: {@code > 0} maps to bit 1, otherwise bit 0.
     * Bits are packed MSB-first (most-significant bit first) into bytes; a trailing
     * partial byte is padded with zero bits.
     *
     * @param fp32Vector list of FP32 values; positive values map to bit 1
     * @return a {@link ByteBuffer} ready for use as a binary vector field value
     */
    public static ByteBuffer encodeBinaryFromFp32(List<Float> fp32Vector) {
        // Rounds up to whole bytes: 9 values need 2 bytes.
        int numBytes = (fp32Vector.size() + 7) / 8;
        ByteBuffer buf = ByteBuffer.allocate(numBytes);
        int byteVal = 0;
        int bitIdx = 0;
        for (Float f : fp32Vector) {
            // Shifts in MSB-first order, so the first value ends up in the top bit of each byte.
            byteVal = (byteVal << 1) | (f != null && f > 0 ? 1 : 0);
            if (++bitIdx == 8) {
                buf.put((byte) byteVal);
                byteVal = 0;
                bitIdx = 0;
            }
        }
        // Pad remaining bits with zeros and flush the last partial byte
        if (bitIdx > 0) {
            // Left-aligns the last partial byte; for 3 leftover bits 101 the byte is 10100000.
            buf.put((byte) (byteVal << (8 - bitIdx)));
        }
        // Rewinds so the client reads from position 0 and not from the end.
        buf.rewind();
        return buf;
    }

    /**
     * Converts a list of FP32 (float) values to a Float16Vector ByteBuffer.
     * Each value is converted to IEEE 754 half-precision (Float16) format.
     *
     * @param fp32Vector list of FP32 float values
     * @return a {@link ByteBuffer} in little-endian byte order ready for Milvus Float16Vector insertion
     */
    static ByteBuffer encodeFloat16(List<Float> fp32Vector) {
        ByteBuffer buf = ByteBuffer.allocate(fp32Vector.size() * 2);
        // Milvus expects each 16-bit value in little-endian order, not the ByteBuffer default of
        // big-endian.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Float f : fp32Vector) {
            // Auto-unboxing means a null element throws NullPointerException here, unlike the
            // float-vector path, which writes 0.
            buf.putShort(floatToFloat16(f));
        }
        buf.rewind();
        return buf;
    }

    /**
     * Converts a list of FP32 (float) values to a BFloat16Vector ByteBuffer.
     * BFloat16 retains the full 8-bit exponent range of FP32 but with 7-bit mantissa precision.
     *
     * @param fp32Vector list of FP32 float values
     * @return a {@link ByteBuffer} in little-endian byte order ready for Milvus BFloat16Vector insertion
     */
    static ByteBuffer encodeBFloat16(List<Float> fp32Vector) {
        ByteBuffer buf = ByteBuffer.allocate(fp32Vector.size() * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Float f : fp32Vector) {
            // A null element likewise throws NullPointerException on unboxing.
            buf.putShort(floatToBFloat16(f));
        }
        buf.rewind();
        return buf;
    }

    /**
     * Converts a single floating-point value to its BFloat16 (Brain Floating Point 16) bit representation.
     * BFloat16 is simply the upper 16 bits of the IEEE 754 single-precision (FP32) representation,
     * thereby truncating the mantissa to 7 bits while preserving the full 8-bit exponent range.
     *
     * @param f the floating-point value to convert
     * @return the BFloat16 value whose bits are stored in a {@code short}
     */
    static short floatToBFloat16(float f) {
        // Truncates with no rounding: 1.0f (0x3F800000) becomes 0x3F80, and raw bits keep NaN
        // payloads.
        int bits = Float.floatToRawIntBits(f);
        return (short) (bits >>> 16);
    }

    /**
     * Converts a single floating-point value to its IEEE 754 half-precision (Float16) bit representation.
     *
     * @param f the floating-point value to convert
     * @return the Float16 value whose bits are stored in a {@code short}
     */
    static short floatToFloat16(float f) {
        // Rebias from 127 to 15: 1.0f has exp 127, giving fp16 exp 15 with mantissa 0, that is
        // 0x3C00.
        int bits = Float.floatToIntBits(f);
        int sign = (bits >>> 31) & 0x1;
        int exp = (bits >>> 23) & 0xFF;
        int mant = bits & 0x7FFFFF;

        int fp16Exp;
        int fp16Mant;

        if (exp == 255) { // Inf or NaN
            fp16Exp = 0x1F;
            // Any FP32 NaN becomes a quiet FP16 NaN; the top mantissa bit is set so it is not read
            // as Inf.
            fp16Mant = (mant != 0) ? 0x200 : 0; // NaN if mantissa non-zero, else Inf
        } else if (exp == 0) { // zero or subnormal
            // FP32 subnormals are far below the FP16 range, so they become signed zero.
            fp16Exp = 0;
            fp16Mant = 0;
        } else {
            int newExp = exp - 127 + 15;
            // Values of 65536 or more in magnitude become infinity.
            if (newExp >= 31) { // overflow to Inf
                fp16Exp = 0x1F;
                fp16Mant = 0;
            } else if (newExp <= 0) {
                // Below -10 even the leading implicit bit would shift out, so the value flushes to
                // zero.
                if (newExp < -10) { // underflow to zero
                    fp16Exp = 0;
                    fp16Mant = 0;
                } else { // subnormal
                    fp16Exp = 0;
                    // Restores the implicit leading 1 and shifts it into subnormal position;
                    // truncated, not rounded.
                    fp16Mant = (mant | 0x800000) >> (14 - newExp);
                }
            } else {
                fp16Exp = newExp;
                // Keeps the top 10 of 23 mantissa bits and drops the rest without rounding.
                fp16Mant = mant >> 13;
            }
        }
        // Masking to 10 bits keeps the mantissa from spilling into the exponent field.
        return (short) ((sign << 15) | (fp16Exp << 10) | (fp16Mant & 0x3FF));
    }

    /**
     * Usage example — inserts a text row into a BM25 sparse collection with an auto-generated ID.
     *
     * <p>Run this only when a live Milvus instance at {@code localhost:19530} is available.
     */
    public static void main(String[] args) {
        String uri = "http://localhost:19530";
        String token = "root:Milvus";
        String databaseName = "default";
        String collectionName = "sdkTest100SparseFloatBM25";
        String idFieldName = "id";
        String textFieldName = "text";

        MilvusVectorInsertUtils utils = MilvusVectorInsertUtils.getInstance(uri, token, databaseName);
        try {
            log.info("=== Test 1: insert with autoId (idValue = null) ===");
            String text = "It is sunny day";
            InsertResp r1 = utils.insertSparseFloatVectorBM25(
                    collectionName, idFieldName, null, textFieldName, text);
            log.info("Test 1 - SUCCESS | insert_cnt={} | IDs={}", r1.getInsertCnt(), r1.getPrimaryKeys());
        } finally {
            utils.release();
            log.info("=== Client released ===");
        }
    }
}
