/*
 * Converts the current ResultSet row into a TeaRecord. A Builder is given the entity definition
 * and a supplier of record builders. Its build method turns a field selection into an ordered
 * name-to-type map, failing on names the schema lacks. mapRecord takes a TeaRecordBuilder from the
 * supplier on each call and reads each field by name with getObject. It dispatches the value on
 * its TeaType to the matching static mapper and sets the fields in the selection's order. The
 * mapper's fields are final, so one instance can map every row of a result set.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.talend.sdk.tea.v3.EntityDefinition;
import org.talend.sdk.tea.v3.TeaType;
import org.talend.sdk.tea.v3.query.response.TeaRecord;
import org.talend.sdk.tea.v3.query.response.TeaRecordBuilder;

/**
 * Turns the current row of a result set into an entity record: each selected field (all the schema's when none is
 * selected) is read by name and mapped to the Java value of its entity type.
 */
public class RecordMapper {

    /**
     * Built by Builder.build as a LinkedHashMap, so iteration follows the selection order.
     */
    private final Map<String, TeaType> fields;

    private final Supplier<TeaRecordBuilder> recordBuilderSupplier;

    /**
     * Package-private; callers outside the package go through builder().
     */
    RecordMapper(final Map<String, TeaType> fields, final Supplier<TeaRecordBuilder> recordBuilderSupplier) {
        this.fields = fields;
        this.recordBuilderSupplier = recordBuilderSupplier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TeaRecord mapRecord(final ResultSet resultSet) throws SQLException {
        // The supplier is asked on each call, so each row starts from whatever builder it returns.
        final TeaRecordBuilder builder = recordBuilderSupplier.get();
        for (final Map.Entry<String, TeaType> field : fields.entrySet()) {
            // getObject by column label: each field name must match a column label of the result
            // set, otherwise the driver throws SQLException. A mapper's ClassCastException also
            // stops the row.
            builder.set(field.getKey(), map(resultSet.getObject(field.getKey()), field.getKey(), field.getValue()));
        }
        return builder.build();
    }

    static Object map(final Object value, final String fieldName, final TeaType type) {
        // Eight types are handled; any other type raises IllegalArgumentException here, per row,
        // not when the mapper is built.
        switch (type) {
        case STRING:
            return StringMapper.mapString(value, fieldName);
        case BOOLEAN:
            return BooleanMapper.mapBoolean(value, fieldName);
        case INTEGER:
            return IntegerMapper.mapInteger(value, fieldName);
        case LONG:
            return LongMapper.mapLong(value, fieldName);
        case FLOAT:
            return FloatMapper.mapFloat(value, fieldName);
        case DOUBLE:
            return DoubleMapper.mapDouble(value, fieldName);
        case DATETIME:
            return DateTimeMapper.mapDateTime(value, fieldName);
        case UUID:
            return UuidMapper.mapUuid(value, fieldName);
        default:
            throw new IllegalArgumentException("Unsupported type " + type + " of field " + fieldName);
        }
    }

    /** Holds the entity and the record factory; builds a mapper for each request's field selection. */
    public static class Builder {

        /**
         * Must be set before build, which reads its schema and name.
         */
        private EntityDefinition entityDefinition;

        /**
         * Passed to the mapper unchecked; it is first used in mapRecord.
         */
        private Supplier<TeaRecordBuilder> recordBuilderSupplier;

        public Builder setEntityDefinition(final EntityDefinition entityDefinition) {
            this.entityDefinition = entityDefinition;
            return this;
        }

        public Builder setRecordBuilderSupplier(final Supplier<TeaRecordBuilder> recordBuilderSupplier) {
            this.recordBuilderSupplier = recordBuilderSupplier;
            return this;
        }

        /** A field selected that the entity does not have is an error. */
        public RecordMapper build(final Collection<String> selectedFields) {
            // The schema maps each field name of the entity to its type.
            final Map<String, TeaType> schema = entityDefinition.getSchema().getEntries();
            // A null or empty selection means every schema field, in the schema map's iteration
            // order; otherwise the caller's collection is copied.
            final List<String> names = selectedFields == null || selectedFields.isEmpty() ? new ArrayList<>(schema.keySet())
                    : new ArrayList<>(selectedFields);
            final Map<String, TeaType> fields = new LinkedHashMap<>();
            // A repeated name keeps its first position, since re-putting into a LinkedHashMap does
            // not reorder, e.g. [b, a, b] gives {b, a}.
            for (final String name : names) {
                final TeaType type = schema.get(name);
                // One unknown name fails the whole build, e.g. selecting "x" on entity "person"
                // gives "Unknown field 'x' of entity person".
                if (type == null) {
                    throw new IllegalArgumentException("Unknown field '" + name + "' of entity " + entityDefinition.getName());
                }
                fields.put(name, type);
            }
            return new RecordMapper(fields, recordBuilderSupplier);
        }
    }
}
