/*
 * Buffers incoming records in column-major lists and writes them as Parquet data files into a
 * Delta table through the Delta Kernel, committing every file in one transaction on close. The
 * first record added fixes the input schema and starts the transaction. It then either builds a
 * new table schema from the record schema or adopts the existing table's schema and partition
 * columns, matching table columns to input fields by name. Each add appends one value per table
 * column, grouped by partition values when the table is partitioned. flush turns each group into
 * ColumnVectors and a columnar batch, writes its files and keeps the resulting append actions, and
 * close commits them, checks the new version and checkpoints when due.
 */
package org.talend.components.common.stream.output.delta;

import io.delta.kernel.DataWriteContext;
import io.delta.kernel.Operation;
import io.delta.kernel.Table;
import io.delta.kernel.Transaction;
import io.delta.kernel.TransactionBuilder;
import io.delta.kernel.TransactionCommitResult;
import io.delta.kernel.data.ColumnVector;
import io.delta.kernel.data.ColumnarBatch;
import io.delta.kernel.data.FilteredColumnarBatch;
import io.delta.kernel.data.Row;
import io.delta.kernel.defaults.engine.DefaultEngine;
import io.delta.kernel.defaults.internal.data.DefaultColumnarBatch;
import io.delta.kernel.engine.Engine;
import io.delta.kernel.expressions.Literal;
import io.delta.kernel.internal.util.Utils;
import io.delta.kernel.types.ArrayType;
import io.delta.kernel.types.BinaryType;
import io.delta.kernel.types.BooleanType;
import io.delta.kernel.types.ByteType;
import io.delta.kernel.types.DataType;
import io.delta.kernel.types.DateType;
import io.delta.kernel.types.DecimalType;
import io.delta.kernel.types.DoubleType;
import io.delta.kernel.types.FloatType;
import io.delta.kernel.types.IntegerType;
import io.delta.kernel.types.LongType;
import io.delta.kernel.types.MapType;
import io.delta.kernel.types.ShortType;
import io.delta.kernel.types.StringType;
import io.delta.kernel.types.StructField;
import io.delta.kernel.types.StructType;
import io.delta.kernel.types.TimestampNTZType;
import io.delta.kernel.types.TimestampType;
import io.delta.kernel.utils.CloseableIterable;
import io.delta.kernel.utils.CloseableIterator;
import io.delta.kernel.utils.DataFileStatus;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.hadoop.conf.Configuration;
import org.talend.components.common.stream.TimestampUtil;
import org.talend.components.common.stream.api.output.RecordWriter;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;

@Slf4j
public class DeltaRecordWriter implements RecordWriter {

    /**
     * Created once from the Hadoop configuration and used for every table, transaction, Parquet
     * and checkpoint call.
     */
    private final Engine engine;

    private final String tablePath;

    /**
     * The constructor value is used only when creating the table; for an existing table firstRow
     * replaces it with the table's own partition columns. Null or empty means unpartitioned.
     */
    private List<String> partitionColumns;

    /**
     * When true the table schema is derived from the first record's schema; when false the
     * existing table's schema is read and input fields are matched to it by name.
     */
    private boolean createTable;

    /**
     * Set once in firstRow and used to choose between the two buffers below.
     */
    private boolean noPartition;

    /**
     * One value list per table column, indexed like schema; each add appends exactly one value,
     * possibly null, to every list, so all lists stay the same length.
     */
    private List<Object>[] rowsWithoutPartition;

    /**
     * The key is a record's partition values in partitionColumns order, and the value is a
     * per-column list array laid out like rowsWithoutPartition. Records whose keys are equal
     * lists, e.g. [7, "a"] and [7, "a"], share one group.
     */
    private Map<List<Object>, List<Object>[]> rowsWithPartition;

    /**
     * Rebuilt as a new list for each partitioned record before being used as a map key, so a key
     * already stored in the map is not changed afterwards.
     */
    private List<Object> partitionKey;

    /**
     * Entries of the first record's schema; null until the first add, which is how add and flush
     * tell that initialization has not run.
     */
    private List<Schema.Entry> entries;

    /**
     * Delta struct type whose column order drives every per-column loop and indexes both buffers.
     */
    private StructType schema;

    /**
     * Only stores settings and creates the engine; the table is not opened until the first record
     * arrives.
     */
    public DeltaRecordWriter(final String tablePath, final List<String> partitionColumns, final Configuration configuration,
            boolean createTable) {
        this.tablePath = tablePath;
        this.partitionColumns = partitionColumns;
        this.engine = DefaultEngine.create(configuration);
        this.createTable = createTable;
    }

    /**
     * Writes one batch as Parquet files for the partition currently held in partitionValues and
     * queues its append actions; nothing is committed here. transformLogicalData converts the data
     * to the physical layout for the transaction state and partition, and getWriteContext supplies
     * the target directory and statistics columns. generateAppendActions then turns the written
     * file statuses into log rows.
     */
    private void doBatchWrite(final FilteredColumnarBatch batch) throws IOException {
        // The single batch is wrapped in a one-element closeable iterator because the Kernel write
        // calls take iterators.
        CloseableIterator<FilteredColumnarBatch> data = Utils.toCloseableIterator(Arrays.asList(batch).iterator());

        CloseableIterator<FilteredColumnarBatch> physicalData = Transaction.transformLogicalData(engine, txnState, data,
                partitionValues);

        DataWriteContext writeContext = Transaction.getWriteContext(engine, txnState, partitionValues);

        CloseableIterator<DataFileStatus> dataFiles = engine.getParquetHandler().writeParquetFiles(
                writeContext.getTargetDirectory(), physicalData, writeContext.getStatisticsColumns());

        CloseableIterator<Row> partitionDataActions = Transaction.generateAppendActions(engine, txnState, dataFiles,
                writeContext);
        // Actions pile up across every flush and are committed together in close.
        while (partitionDataActions.hasNext()) {
            dataActions.add(partitionDataActions.next());
        }
    }

    /**
     * A negative version is treated as failure and raises an exception; version 0 or higher only
     * logs success.
     */
    private void verifyCommitSuccess(String tablePath, TransactionCommitResult result) {
        if (result.getVersion() >= 0) {
            log.info("Data write successfully at: " + tablePath);
        } else {
            throw new ComponentException("Data write failed");
        }
    }

    /**
     * Maps each matched table column to the input entry with the same original field name; filled
     * only when writing to an existing table. Table columns with no input field are absent and
     * receive null values.
     */
    private Map<StructField, Schema.Entry> deltaField2TckEntry = new HashMap<>();

    /**
     * Partition column name to literal for the group being written; stays empty for unpartitioned
     * tables and is refilled before each partition group is written.
     */
    private Map<String, Literal> partitionValues;

    /**
     * Null until the first add and again after close; a single transaction spans every flush.
     */
    private Transaction txn;

    private Row txnState;

    /**
     * Append actions from every written batch, committed all at once in close.
     */
    private List<Row> dataActions = new ArrayList<>();

    /**
     * Only the initial capacity of each new column list; it neither limits the lists nor triggers
     * a write.
     */
    private static final int DEFAULT_GROUP_SIZE = 1000;

    @Override
    public void add(Record rec) {
        // The first record initializes the schema, the transaction and the buffers.
        if (entries == null) {
            firstRow(rec);
        }
        if (!noPartition) {
            // Prefilled with nulls so set(index, ...) works whatever order the partition columns
            // have in the schema.
            partitionKey = new ArrayList<>(partitionColumns.size());
            for (int i = 0; i < partitionColumns.size(); i++) {
                partitionKey.add(null);
            }
        }

        for (int i = 0; i < schema.length(); i++) {
            Schema.Entry entry = getMappingEntry(i);
            // Table columns with no matching input field receive null.
            Object value = null;
            if (entry != null) {
                value = getColumnValue(rec, entry);
            }

            if (noPartition) {
                // no partition, so collect the column values directly
                List<Object> currentColumnValues = rowsWithoutPartition[i];
                if (currentColumnValues == null) {
                    currentColumnValues = new ArrayList<>(DEFAULT_GROUP_SIZE);
                    rowsWithoutPartition[i] = currentColumnValues;
                }
                currentColumnValues.add(value);
            } else {
                String name = schema.at(i).getName();
                int index = partitionColumns.indexOf(name);
                // Only partition columns contribute to the key; every column is read again in the
                // second pass below.
                if (index > -1) {
                    partitionKey.set(index, value);
                }
            }
        }
        if (!noPartition) {
            List<Object>[] currentColumnValuesGroup = rowsWithPartition.computeIfAbsent(partitionKey,
                    (key) -> new List[schema.length()]);
            for (int i = 0; i < schema.length(); i++) {
                Schema.Entry entry = getMappingEntry(i);
                Object value = null;
                if (entry != null) {
                    value = getColumnValue(rec, entry);
                }

                List<Object> currentColumnValues = currentColumnValuesGroup[i];
                if (currentColumnValues == null) {
                    currentColumnValues = new ArrayList<>(DEFAULT_GROUP_SIZE);
                    currentColumnValuesGroup[i] = currentColumnValues;
                }
                currentColumnValues.add(value);
            }
        }
    }

    /**
     * With a created table the schema was built from entries in the same order, so position i maps
     * straight to entry i. Otherwise the lookup by StructField returns null for table columns
     * absent from the input.
     */
    private Schema.Entry getMappingEntry(int i) {
        Schema.Entry entry = null;
        if (!createTable) {
            entry = deltaField2TckEntry.get(schema.at(i));
        } else {
            entry = entries.get(i);
        }
        return entry;
    }

    /**
     * Reads a field by its name with the getter for its input type, so DATETIME arrives as an
     * Instant, DECIMAL as a BigDecimal and BYTES as a byte array. Arrays and nested records are
     * rejected, and unlisted types fall back to the string getter.
     */
    private Object getColumnValue(Record rec, Schema.Entry entry) {
        String name = entry.getName();
        Schema.Type tckType = entry.getType();
        Object value = null;
        switch (tckType) {
        case STRING:
            value = rec.getString(name);
            break;
        case INT:
            value = rec.get(Integer.class, name);
            break;
        case LONG:
            value = rec.get(Long.class, name);
            break;
        case FLOAT:
            value = rec.get(Float.class, name);
            break;
        case DOUBLE:
            value = rec.get(Double.class, name);
            break;
        case BOOLEAN:
            value = rec.get(Boolean.class, name);
            break;
        case DECIMAL:
            value = rec.getDecimal(name);
            break;
        case DATETIME:
            value = rec.getInstant(name);
            break;
        case BYTES:
            value = rec.getBytes(name);
            break;
        case ARRAY:
            throw new ComponentException("not support tck array type");
        case RECORD:
            throw new ComponentException("not support tck record type");
        default:
            value = rec.getString(name);
            break;
        }
        return value;
    }

    /**
     * Runs once, on the first add. Opens the table at tablePath and starts a write transaction,
     * giving the builder the derived schema and partition columns when creating. For an existing
     * table it takes the schema and partition columns from the transaction and builds the
     * column-to-entry map. It then decides partitioning, fetches the transaction state and
     * allocates the buffer for the chosen mode.
     */
    private void firstRow(Record rec) {
        entries = rec.getSchema().getEntries();
        final Table table = Table.forPath(engine, tablePath);
        TransactionBuilder txnBuilder = table.createTransactionBuilder(engine, "TRAN", Operation.WRITE);
        if (createTable) {
            schema = createDeltaSchemaFromTckSchema();
            txnBuilder = txnBuilder.withSchema(engine, schema).withPartitionColumns(engine, partitionColumns);
        }
        txn = txnBuilder.build(engine);

        if (!createTable) {
            // The partition columns passed to the constructor are replaced here.
            partitionColumns = txn.getPartitionColumns(engine);
            log.info("use partition columns in existed delta table: " + partitionColumns);

            StructType tableSchema = txn.getSchema(engine);
            schema = tableSchema;

            Map<String, Schema.Entry> tckEntryMap = new HashMap<>();
            // Keyed by original field name; if two entries share a name, the later one wins.
            for (Schema.Entry entry : entries) {
                tckEntryMap.put(entry.getOriginalFieldName(), entry);
            }

            for (StructField field : schema.fields()) {
                if (field.isMetadataColumn()) {
                    continue;
                }
                String name = field.getName();
                Schema.Entry entryInInputRecord = tckEntryMap.get(name);

                // Any array, struct or map column in the table aborts the write, even one with no
                // matching input field.
                if (field.getDataType() instanceof ArrayType || field.getDataType() instanceof StructType
                        || field.getDataType() instanceof MapType) {
                    // not support nested type for now
                    throw new ComponentException("not support the data type : " + field.getDataType());
                } else if (entryInInputRecord != null) {
                    deltaField2TckEntry.put(field, entryInInputRecord);

                    if (field.getDataType() instanceof DecimalType) {
                        DecimalType decimalType = (DecimalType) field.getDataType();
                        log.info("Reminder : the input BigDecimal object should match the decimal column : " + name
                                + "'s scale : " + decimalType.getScale());
                    }
                }
            }

            // Every input entry must have matched a table column: input fields a, b and c against
            // a table holding only a and b give 2 matches for 3 entries and fail. Extra table
            // columns are allowed and are written as null.
            if (deltaField2TckEntry.size() != entries.size()) {
                throw new ComponentException(
                        "input record's schema not match the existed target delta table struct, or not its subset.");
            }
        }

        noPartition = partitionColumns == null || partitionColumns.isEmpty();

        // this is used by writing operation : Transaction.transformLogicalData and
        // Transaction.getWriteContext
        // to transform the data according to the table's type.
        txnState = txn.getTransactionState(engine);

        // Only the buffer for the chosen mode is allocated; the other stays null.
        if (noPartition) {
            rowsWithoutPartition = new List[schema.length()];
        } else {
            rowsWithPartition = new HashMap<>();
        }

        partitionValues = new HashMap<>();
    }

    /**
     * Builds the Delta struct in the same order as entries, using original field names and each
     * entry's nullability. INT narrows to byte or short according to the talend.studio.type
     * property, DATETIME becomes a timestamp and unlisted types become strings.
     */
    private StructType createDeltaSchemaFromTckSchema() {
        StructType deltaSchema = new StructType();
        for (Schema.Entry entry : entries) {
            Schema.Type tckType = entry.getType();
            String studioType = entry.getProp("talend.studio.type");
            String name = entry.getOriginalFieldName();
            boolean nullable = entry.isNullable();
            DataType deltaType = null;
            switch (tckType) {
            case STRING:
                deltaType = StringType.STRING;
                break;
            case INT:
                if ("id_Byte".equals(studioType)) {
                    deltaType = ByteType.BYTE;
                } else if ("id_Short".equals(studioType)) {
                    deltaType = ShortType.SHORT;
                } else {
                    deltaType = IntegerType.INTEGER;
                }
                break;
            case LONG:
                deltaType = LongType.LONG;
                break;
            case FLOAT:
                deltaType = FloatType.FLOAT;
                break;
            case DOUBLE:
                deltaType = DoubleType.DOUBLE;
                break;
            case BOOLEAN:
                deltaType = BooleanType.BOOLEAN;
                break;
            case DECIMAL:
                // The defaults 38 and 6 stay when field.size or field.scale is missing or not an
                // integer, and also when the size is 0 or less or the scale negative. For example
                // field.size "10" with no field.scale gives DecimalType(10, 6).
                int precision = 38;
                int scale = 6;
                try {
                    int value = Integer.parseInt(entry.getProp("field.size"));
                    if (value > 0) {
                        precision = value;
                    }
                } catch (Exception e) {
                }

                try {
                    int value = Integer.parseInt(entry.getProp("field.scale"));
                    if (value > -1) {
                        scale = value;
                    }
                } catch (Exception e) {
                }
                log.info("Reminder : the input BigDecimal object should match the decimal column : " + name + "'s scale : "
                        + scale);
                deltaType = new DecimalType(precision, scale);
                break;
            case DATETIME:
                deltaType = TimestampType.TIMESTAMP;
                break;
            case BYTES:
                deltaType = BinaryType.BINARY;
                break;
            case ARRAY:
                throw new ComponentException("not support tck array type");
            case RECORD:
                throw new ComponentException("not support tck record type");
            default:
                deltaType = StringType.STRING;
                break;
            }
            deltaSchema = deltaSchema.add(name, deltaType, nullable);
        }
        return deltaSchema;
    }

    /**
     * Each of these vector factories wraps a column list as a read-only ColumnVector over that
     * same list. The size and nulls come from the list, and only the getter for the declared type
     * is overridden, casting the stored object.
     */
    static ColumnVector stringVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return StringType.STRING;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public String getString(int rowId) {
                return (String) data.get(rowId);
            }
        };
    }

    /**
     * Values are Instants from the input; getLong returns them in microseconds as converted by
     * TimestampUtil.
     */
    static ColumnVector timestampVector(List<Object> data) {
        return new ColumnVector() {

            @Override
            public DataType getDataType() {
                return TimestampType.TIMESTAMP;
            }

            @Override
            public int getSize() {
                return data.size();
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            @Override
            public long getLong(int rowId) {
                Instant instant = Instant.class.cast(data.get(rowId));
                return TimestampUtil.toMicroSeconds(instant);
            }
        };

    }

    /**
     * Same conversion as timestampVector with a different declared type; reached only for an
     * existing table's TIMESTAMP_NTZ column, since a created schema never uses that type.
     */
    static ColumnVector timestampNTZVector(List<Object> data) {
        return new ColumnVector() {

            @Override
            public DataType getDataType() {
                return TimestampNTZType.TIMESTAMP_NTZ;
            }

            @Override
            public int getSize() {
                return data.size();
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            @Override
            public long getLong(int rowId) {
                Instant instant = Instant.class.cast(data.get(rowId));
                return TimestampUtil.toMicroSeconds(instant);
            }
        };

    }

    /**
     * Reached only for an existing table's DATE column, since a created schema maps DATETIME to
     * timestamp; getInt returns the day count from TimestampUtil.toDays.
     */
    static ColumnVector dateVector(List<Object> data) {
        return new ColumnVector() {

            @Override
            public DataType getDataType() {
                return DateType.DATE;
            }

            @Override
            public int getSize() {
                return data.size();
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            @Override
            public int getInt(int rowId) {
                Instant instant = Instant.class.cast(data.get(rowId));
                return TimestampUtil.toDays(instant);
            }
        };

    }

    static ColumnVector intVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return IntegerType.INTEGER;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public int getInt(int rowId) {
                return (int) data.get(rowId);
            }
        };
    }

    /**
     * Input INT values arrive as Integer, so they are narrowed with byteValue; values outside the
     * byte range wrap, e.g. 300 becomes 44.
     */
    static ColumnVector byteVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return ByteType.BYTE;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public byte getByte(int rowId) {
                return ((Integer) data.get(rowId)).byteValue();
            }
        };
    }

    /**
     * Input INT values arrive as Integer and are narrowed with shortValue; e.g. 70000 becomes
     * 4464.
     */
    static ColumnVector shortVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return ShortType.SHORT;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public short getShort(int rowId) {
                return ((Integer) data.get(rowId)).shortValue();
            }
        };
    }

    /**
     * The cast unboxes, so the stored object must be a Long, which getColumnValue supplies for
     * LONG fields.
     */
    static ColumnVector longVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return LongType.LONG;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public long getLong(int rowId) {
                return (long) data.get(rowId);
            }
        };
    }

    static ColumnVector booleanVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return BooleanType.BOOLEAN;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public boolean getBoolean(int rowId) {
                return (boolean) data.get(rowId);
            }
        };
    }

    static ColumnVector floatVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return FloatType.FLOAT;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public float getFloat(int rowId) {
                return (float) data.get(rowId);
            }
        };
    }

    static ColumnVector doubleVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return DoubleType.DOUBLE;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public double getDouble(int rowId) {
                return (double) data.get(rowId);
            }
        };
    }

    /**
     * The declared type is the column's own DecimalType, so precision and scale come from the
     * schema, while the BigDecimal is returned exactly as stored.
     */
    static ColumnVector decimalVector(List<Object> data, DataType deltaType) {
        return new ColumnVector() {
            public DataType getDataType() {
                return deltaType;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public BigDecimal getDecimal(int rowId) {
                return (BigDecimal) data.get(rowId);
            }
        };
    }

    /**
     * Returns the stored byte array itself as the binary value.
     */
    static ColumnVector bytesVector(List<Object> data) {
        return new ColumnVector() {
            public DataType getDataType() {
                return BinaryType.BINARY;
            }

            public int getSize() {
                return data.size();
            }

            public void close() {
            }

            public boolean isNullAt(int rowId) {
                return data.get(rowId) == null;
            }

            public byte[] getBinary(int rowId) {
                return (byte[]) data.get(rowId);
            }
        };
    }

    @Override
    public void flush() throws IOException {
        // Nothing added yet, or nothing since the last flush: no batch to write.
        if (entries == null) {
            return;
        }
        if (noPartition) {
            if (rowsWithoutPartition[0] != null) {
                toBatchAndDoBatchWrite(rowsWithoutPartition);
            }
        } else {
            for (Map.Entry<List<Object>, List<Object>[]> entry : rowsWithPartition.entrySet()) {
                List<Object> partitionValue = entry.getKey();
                // Cleared for each group so no literal from the previous group's key remains.
                partitionValues.clear();
                for (int i = 0; i < partitionColumns.size(); i++) {
                    String key = partitionColumns.get(i);
                    Object value = partitionValue.get(i);
                    // Key position i holds the value of partitionColumns.get(i), as built in add.
                    partitionValues.put(key, toLiteral(key, value));
                }
                List<Object>[] columnValuesOfCurrentBatch = entry.getValue();
                toBatchAndDoBatchWrite(columnValuesOfCurrentBatch);
            }
            // Written groups are dropped, so a later flush writes only the records added since.
            rowsWithPartition.clear();
        }
    }

    /**
     * Converts a raw partition value into a literal of the column's Delta type. A name not in the
     * schema yields null and a null value a typed null literal. Integers narrow for byte and short
     * columns and Instants become day counts or microseconds, e.g. Integer 5 on a SHORT column
     * gives Literal.ofShort(5); other types throw.
     */
    Literal toLiteral(final String name, final Object value) {
        StructField field = schema.get(name);
        if (field == null) {
            return null;
        }
        DataType dataType = field.getDataType();
        if (value == null) {
            return Literal.ofNull(dataType);
        }
        if (dataType instanceof ByteType) {
            return Literal.ofByte(((Integer) value).byteValue());
        }
        if (dataType instanceof ShortType) {
            return Literal.ofShort(((Integer) value).shortValue());
        }
        if (dataType instanceof IntegerType) {
            return Literal.ofInt((Integer) value);
        }
        if (dataType instanceof LongType) {
            return Literal.ofLong((Long) value);
        }
        if (dataType instanceof FloatType) {
            return Literal.ofFloat((Float) value);
        }
        if (dataType instanceof DoubleType) {
            return Literal.ofDouble((Double) value);
        }
        if (dataType instanceof DecimalType) {
            DecimalType dt = (DecimalType) dataType;
            return Literal.ofDecimal((BigDecimal) value, dt.getPrecision(), dt.getScale());
        }
        if (dataType instanceof BooleanType) {
            return Literal.ofBoolean((Boolean) value);
        }
        if (dataType instanceof StringType) {
            return Literal.ofString((String) value);
        }
        if (dataType instanceof BinaryType) {
            return Literal.ofBinary((byte[]) value);
        }
        if (dataType instanceof DateType) {
            return Literal.ofDate(TimestampUtil.toDays((Instant) value));
        }
        if (dataType instanceof TimestampType) {
            return Literal.ofTimestamp(TimestampUtil.toMicroSeconds((Instant) value));
        }
        if (dataType instanceof TimestampNTZType) {
            return Literal.ofTimestampNtz(TimestampUtil.toMicroSeconds((Instant) value));
        }
        throw new ComponentException("Unsupported type for partition: " + dataType);
    }

    /**
     * Wraps each column list in a vector chosen by the column's Delta type and writes them as one
     * batch. Most types are matched by identity against their singleton instances; DecimalType
     * uses instanceof because each instance carries its own precision and scale.
     */
    private void toBatchAndDoBatchWrite(List<Object>[] columnValuesOfCurrentBatch) throws IOException {
        int size = 0;
        ColumnVector[] vectors = new ColumnVector[columnValuesOfCurrentBatch.length];
        for (int i = 0; i < columnValuesOfCurrentBatch.length; i++) {
            final DataType deltaType = schema.at(i).getDataType();
            if (deltaType == StringType.STRING) {
                vectors[i] = stringVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == IntegerType.INTEGER) {
                vectors[i] = intVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == BooleanType.BOOLEAN) {
                vectors[i] = booleanVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == LongType.LONG) {
                vectors[i] = longVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == ShortType.SHORT) {
                vectors[i] = shortVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == ByteType.BYTE) {
                vectors[i] = byteVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == DoubleType.DOUBLE) {
                vectors[i] = doubleVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == FloatType.FLOAT) {
                vectors[i] = floatVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType instanceof DecimalType) {
                vectors[i] = decimalVector(columnValuesOfCurrentBatch[i], deltaType);
            } else if (deltaType == TimestampType.TIMESTAMP) {
                vectors[i] = timestampVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == TimestampNTZType.TIMESTAMP_NTZ) {
                vectors[i] = timestampNTZVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == DateType.DATE) {
                vectors[i] = dateVector(columnValuesOfCurrentBatch[i]);
            } else if (deltaType == BinaryType.BINARY) {
                vectors[i] = bytesVector(columnValuesOfCurrentBatch[i]);
            } else {
                // use string as the default type
                vectors[i] = stringVector(columnValuesOfCurrentBatch[i]);
            }
            // All lists have equal length, so the last column's size is the row count.
            size = columnValuesOfCurrentBatch[i].size();
            // The column list is dropped once its vector is built, so memory for this group can be
            // reclaimed after the batch is written; the next add starts new lists.
            columnValuesOfCurrentBatch[i] = null;
        }
        // The batch carries the full table schema, matching the vector order built above.
        ColumnarBatch batch = new DefaultColumnarBatch(size, schema, vectors);

        // No selection vector is given, so every row in the batch is written.
        FilteredColumnarBatch filteredColumnarBatch = new FilteredColumnarBatch(batch, Optional.empty());

        doBatchWrite(filteredColumnarBatch);
    }

    @Override
    public void close() throws IOException {
        // No record was added: no transaction was started, so there is nothing to commit.
        if (txn == null) {
            return;
        }
        final CloseableIterable<Row> dataActionsIterable = CloseableIterable
                .inMemoryIterable(Utils.toCloseableIterator(dataActions.iterator()));

        final TransactionCommitResult commitResult = txn.commit(engine, dataActionsIterable);

        verifyCommitSuccess(tablePath, commitResult);
        if (commitResult.isReadyForCheckpoint()) {
            Table.forPath(engine, tablePath).checkpoint(engine, commitResult.getVersion());
        }

        // With txn set to null, a second close returns early instead of committing again.
        rowsWithoutPartition = null;
        rowsWithPartition = null;
        txn = null;
        txnState = null;
        dataActions = null;
        deltaField2TckEntry = null;
    }

}
