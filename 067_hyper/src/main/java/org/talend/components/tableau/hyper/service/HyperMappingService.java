/*
 * Translates column descriptions between Talend record schemas and Hyper table definitions.
 * buildTckSchema goes from Hyper to Talend, and createTableDefinition goes from Talend to Hyper,
 * using the two per-type mappings. Any type with no mapping throws a ComponentException with a
 * localized message.
 */
package org.talend.components.tableau.hyper.service;

import com.vallalor.hyperapi.Nullability;
import com.vallalor.hyperapi.SqlType;
import com.vallalor.hyperapi.TableDefinition;
import com.vallalor.hyperapi.TypeTag;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

@Service
public class HyperMappingService extends BaseService {

	private static final long serialVersionUID = -1364399888359538992L;

	@Service
	private I18n i18n;

	@Service
	private RecordBuilderFactory recordFactory;

	private static Nullability toTableauNullability(boolean isNullable) {
		return isNullable ? Nullability.NULLABLE : Nullability.NOT_NULLABLE;
	}

	/**
	 * Every nullability value other than NOT_NULLABLE is treated as nullable.
	 */
	private static boolean isNullable(Nullability nullability) {
		return nullability != Nullability.NOT_NULLABLE;
	}

	/**
	 * Build tck schema based on tableau one. if schema is not empty, only the
	 * columns it names are kept
	 * 
	 * @param definition Hyper table definition
	 * @param schema     column names to keep, empty for all
	 * @return the tck schema
	 */
	public Schema buildTckSchema(final TableDefinition definition, final List<String> schema) {
		Schema.Entry.Builder entryBuilder = recordFactory.newEntryBuilder();
		Schema.Builder builder = recordFactory.newSchemaBuilder(Schema.Type.RECORD);

		// An empty name list keeps all columns. Otherwise a column is kept only when its unescaped
		// name is in the list, so ["id"] keeps just the id column. The raw name is set from the
		// column name's toString form. One entry builder is reused, and each build() takes the
		// nullability, type and name set just before it.
		definition.getColumns().stream()
				.filter(column -> schema.isEmpty() || schema.contains(column.getName().getUnescaped()))
				.map(column -> entryBuilder.withNullable(isNullable(column.getNullability()))
						.withType(toTalendType(column.getType().getTag())).withName(column.getName().getUnescaped())
						.withRawName(column.getName().toString()).build())
				.forEach(builder::withEntry);

		return builder.build();
	}

	public List<TableDefinition.Column> createTableDefinition(final Schema schema) {
		// Builds one Hyper column per schema entry, in schema order, mapping both its type and its
		// nullability.
		return schema.getEntries().stream()
				.map(entry -> new TableDefinition.Column(entry.getName(), toHyperType(entry.getType()),
						toTableauNullability(entry.isNullable())))
				.collect(Collectors.toList());
	}

	/**
	 * Maps a Talend column type to a Hyper type.
	 *
	 * @param type Talend column type
	 * @return Hyper SqlType
	 */
	public SqlType toHyperType(@NonNull final Schema.Type type) {
		switch (type) {
		// DECIMAL is stored as text, so reading it back with toTalendType gives STRING, not
		// DECIMAL.
		case STRING:
		case DECIMAL:
			return SqlType.text();
		case BYTES:
			return SqlType.bytes();
		case INT:
			return SqlType.integer();
		case LONG:
			return SqlType.bigInt();
		case BOOLEAN:
			return SqlType.bool();
		case DATETIME:
			return SqlType.timestampTz();
		// FLOAT is widened to double precision, so it reads back as DOUBLE.
		case DOUBLE:
		case FLOAT:
			return SqlType.doublePrecision();
		// Nested records are stored as JSON. ARRAY, and any type not listed, are rejected.
		case RECORD:
			return SqlType.json();
		case ARRAY:
		default:
			throw new ComponentException(i18n.errUnsupportedType(type.toString()));
		}
	}

	public Schema.Type toTalendType(final TypeTag typeTag) {
		switch (typeTag) {
		case INT:
		case OID:
		case SMALL_INT:
			return Schema.Type.INT;
		case BIG_INT:
			return Schema.Type.LONG;
		case BYTES:
		case GEOGRAPHY:
			return Schema.Type.BYTES;
		// NUMERIC is read as DOUBLE.
		case NUMERIC:
		case DOUBLE:
			return Schema.Type.DOUBLE;
		case BOOL:
			return Schema.Type.BOOLEAN;
		case TEXT:
		case CHAR:
		case VARCHAR:
			return Schema.Type.STRING;
		case JSON:
			return Schema.Type.RECORD;
		// All four time-related tags become DATETIME, so a DATE column read back and written again
		// becomes timestampTz.
		case TIME:
		case DATE:
		case TIMESTAMP:
		case TIMESTAMP_TZ:
			return Schema.Type.DATETIME;
		default:
			throw new ComponentException(i18n.errUnsupportedType(typeTag.toString()));
		}
	}

}
