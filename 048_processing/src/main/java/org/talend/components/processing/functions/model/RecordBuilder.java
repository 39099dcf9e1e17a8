/*
 * Holds one mutable working copy of a record in a Record.Builder. The copy is rebuilt from an
 * input record so that every non-metadata field becomes a nullable string, while boolean and long
 * metadata keep their types. Callers read field values and the data type, semantic type, stats and
 * validity properties, then edit, rename, reorder or clone fields before calling build. Property
 * reads go through getProps, which reads the FunctionConfiguration given to
 * setCurrentConfiguration, so that must be set before any property getter runs. delete makes build
 * return null until reload is called with the next record.
 */
package org.talend.components.processing.functions.model;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.configuration.Metadata;
import org.talend.daikon.statistic.StatisticDeserializerUtil;
import org.talend.daikon.statistic.pojo.Statistic;
import org.talend.dataquality.semantic.classifier.SemanticCategoryEnum;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.record.Schema.Entry;
import org.talend.sdk.component.api.record.Schema.Type;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

public class RecordBuilder {

    @Getter
    private final RecordBuilderFactory factory;

    /**
     * Replaced wholesale by the constructor, reload and newFieldsOrder, so entries fetched earlier
     * may no longer belong to the current builder.
     */
    private Record.Builder builder;

    @Setter
    private FunctionConfiguration currentConfiguration;

    /**
     * Set by delete and cleared only by reload; while true, build returns null instead of a
     * record.
     */
    @Getter
    private boolean deleted;

    public RecordBuilder(final RecordBuilderFactory factory, final Record inputRecord) {
        this.factory = factory;
        this.builder = fromRecord(inputRecord);
    }

    /**
     * Lets one wrapper serve a stream of records: a fresh normalised builder replaces the old one
     * and the deletion flag is reset.
     */
    public void reload(final Record inputRecord) {
        this.builder = fromRecord(inputRecord);
        this.deleted = false;
    }

    /**
     * Unlike getCurrentEntries, this keeps metadata entries such as ROW_ID, so the list can be
     * passed back to newFieldsOrder without losing them.
     */
    public List<String> getCurrentFieldOrder() {
        return this.builder.getCurrentEntries().stream().map(Schema.Entry::getName).collect(Collectors.toList());
    }

    public void newFieldsOrder(final List<String> fieldOrder) {
        final Schema.EntriesOrder order = Schema.EntriesOrder.of(fieldOrder);
        newFieldsOrder(order);
    }

    /**
     * Copies every current entry, metadata included, into a new builder in sorted order. Each
     * value is read by name from the old builder before the swap, so values keep their current
     * types.
     */
    public void newFieldsOrder(final Comparator<Schema.Entry> order) {
        final Record.Builder orderedRecordBuilder = factory.newRecordBuilder();
        this.builder
                .getCurrentEntries()
                .stream()
                .sorted(order)
                .forEach(entry -> orderedRecordBuilder.with(entry, this.builder.getValue(entry.getName())));
        this.builder = orderedRecordBuilder;
    }

    /**
     * Walks getAllEntries, so metadata entries are copied too and then normalised by setValue.
     */
    private Record.Builder fromRecord(final Record inputRecord) {
        final Record.Builder newBuilder = factory.newRecordBuilder();
        inputRecord.getSchema().getAllEntries().forEach(entry -> {
            Object value = inputRecord.get(Object.class, entry.getName());
            setValue(newBuilder, value, entry);
        });
        return newBuilder;
    }

    /**
     * Metadata with a null value is skipped, and only BOOLEAN and LONG metadata are copied. Other
     * fields are stored as nullable strings: an integer 42 becomes "42", and null stays null.
     */
    private void setValue(final Record.Builder newBuilder, final Object value, final Schema.Entry entry) {
        if (entry.isMetadata()) {
            if (value != null) {
                switch (entry.getType()) {
                case BOOLEAN:
                    newBuilder.withBoolean(entry, (Boolean) value);
                    break;
                case LONG:
                    newBuilder.withLong(entry, (Long) value);
                    break;
                }
            }
        } else {
            String strValue = stringifyValue(value);
            Schema.Entry strEntry = stringifyEntry(entry);
            newBuilder.withString(strEntry, strValue);
        }
    }

    /**
     * Strings and null pass through unchanged; any other object goes through String.valueOf.
     */
    private String stringifyValue(final Object value) {
        return ((value != null) && (!String.class.isAssignableFrom(value.getClass()))) ? String.valueOf(value)
                : ((String) value);
    }

    private Schema.Entry stringifyEntry(final Schema.Entry entry) {
        return entry.toBuilder().withType(Schema.Type.STRING).withNullable(true).build();
    }

    /**
     * Besides flagging the record, strips the validity prop from each non-metadata entry, mutating
     * those entries' prop maps in place.
     */
    public void delete() {
        deleted = true;
        getCurrentEntries().forEach(this::removeValidity);
    }

    public List<Schema.Entry> getCurrentEntries() {
        return this.builder
                .getCurrentEntries()
                .stream()
                .filter(entry -> !entry.isMetadata())
                .collect(Collectors.toList());
    }

    public Schema.Entry getEntry(final String name) {
        return this.builder.getEntry(name);
    }

    public Optional<Schema.Entry> getFieldByName(final String fieldName) {
        return Optional.ofNullable(this.builder.getEntry(fieldName));
    }

    public Schema.Entry getFieldByNameOrThrow(final String fieldName) {
        return getFieldByName(fieldName)
                .orElseThrow(() -> new BadConfigurationException("Field not found for name=" + fieldName));
    }

    // Configuration metadata wins when available for this key, otherwise the entry props are used
    private Optional<String> getProps(final String fieldName, final PropsKey propsKey) {
        // When configuration metadata exists and the key has a getter, the answer comes only from
        // that metadata. For example, a field missing from the metadata yields empty even if its
        // entry carries the prop. VALIDITY has no getter, so it is always read from entry props,
        // where an empty string counts as absent.
        return Optional.ofNullable(currentConfiguration.getMetadata())
                .filter(metadata -> Objects.nonNull(propsKey.metadataGetter))
                .map(metadata -> metadata.getMetadata(fieldName).map(propsKey.getMetadataGetter()))
                .orElseGet(() -> getFieldByName(fieldName)
                        .map(entry -> entry.getProp(propsKey.getKey()))
                        .filter(StringUtils::isNotEmpty));
    }

    /**
     * An unrecognised type string becomes empty, because convert returns null and mapping to null
     * gives an empty Optional.
     */
    public Optional<DataType> getDataType(final String fieldName) {
        return getProps(fieldName, PropsKey.DATA_TYPE).map(DataType::convert);
    }

    public boolean hasDataTypes(final String fieldName, final DataType... types) {
        return Arrays.asList(types).contains(getDataType(fieldName).orElse(null));
    }

    public Optional<String> getSemanticType(final String fieldName) {
        return getProps(fieldName, PropsKey.SEMANTIC_TYPE);
    }

    /**
     * The semantic prop may list several categories separated by commas. Each part is compared
     * exactly, without trimming, against the enum name: "EMAIL,URL" matches EMAIL and URL.
     */
    public boolean hasSemanticTypes(final String fieldName, final SemanticCategoryEnum... types) {
        return Arrays
                .stream(types)
                .map(Enum::name)
                .anyMatch(name -> semanticTypePredicate(fieldName, name));
    }

    private boolean semanticTypePredicate(final String fieldName, final String semanticType) {
        return getSemanticType(fieldName)
                .map(fieldTypes -> Arrays.stream(fieldTypes.split(",")).anyMatch(semanticType::equals))
                .orElse(false);
    }

    public boolean hasField(final String fieldName) {
        return StringUtils.isNotEmpty(fieldName) && getEntry(fieldName) != null;
    }

    /**
     * The prop holds JSON that is parsed into Statistic objects and keyed by Statistic::getKey. A
     * parse failure becomes a BadConfigurationException, and a repeated key makes Collectors.toMap
     * throw.
     */
    public Optional<Map<String, Statistic>> getStats(final String fieldName) {
        return getProps(fieldName, PropsKey.STATS)
                .map(json -> {
                    try {
                        return StatisticDeserializerUtil.readValues(json);
                    } catch (JsonProcessingException e) {
                        throw new BadConfigurationException("Error reading stats for field=" + fieldName, e);
                    }
                })
                .map(stats -> Arrays.stream(stats).collect(Collectors.toMap(Statistic::getKey, Function.identity())));
    }

    /**
     * Boolean.parseBoolean maps any text other than "true", ignoring case, to false.
     */
    public Optional<Boolean> getValidity(final String fieldName) {
        return getProps(fieldName, PropsKey.VALIDITY).map(Boolean::parseBoolean);
    }

    /**
     * Writes straight into the entry's own prop map: a present value is stored as "true" or
     * "false", and an empty Optional removes the key.
     */
    public void setValidity(final Entry entry, final Optional<Boolean> validity) {
        if (validity.isPresent()) {
            entry
                    .getProps()
                    .put(PropsKey.VALIDITY.getKey(), validity.map(value -> Boolean.toString(value)).get());
        } else {
            entry.getProps().remove(PropsKey.VALIDITY.getKey());
        }
    }

    public void removeValidity(final Schema.Entry entry) {
        setValidity(entry, Optional.empty());
    }

    public void removeEntry(final Entry schemaEntry) {
        this.builder.removeEntry(schemaEntry);
    }

    /**
     * Keeps the internal name so the entry is found and replaced under its old name. Only the raw
     * name and the label prop change to the new name.
     */
    public void renameEntry(final Entry schemaEntry, final String newEntryName) {
        final Schema.Entry newEntry = schemaEntry
                .toBuilder()
                .withName(schemaEntry.getName())
                .withRawName(newEntryName)
                .withProp("talend.component.label", newEntryName)
                .build();
        this.builder.updateEntryByName(schemaEntry.getName(), newEntry);
    }

    public void updateEntryByName(final String name, final Entry schemaEntry) {
        this.builder.updateEntryByName(name, schemaEntry);
    }

    public void updateEntryByName(final String name, final Entry schemaEntry,
            final Function<Object, Object> converterFunction) {
        this.builder.updateEntryByName(name, schemaEntry, converterFunction);
    }

    /**
     * Validity is written into the entry's props before the entry is added, so the stored entry
     * carries it.
     */
    public void with(final Entry entry, final String value, final Optional<Boolean> validity) {
        setValidity(entry, validity);
        this.builder.withString(entry, value);
    }

    /**
     * The nested record goes through the same normalisation, so its non-metadata fields also
     * become strings.
     */
    public void withRecord(final Entry entry, final Record inputRecord) {
        Record preparationRecord = fromRecord(inputRecord).build();
        this.builder.withRecord(entry, preparationRecord);
    }

    public void withValue(final Entry entry, final Object value) {
        this.builder.with(entry, value);
    }

    public Record build() {
        return this.deleted ? null : this.builder.build();
    }

    public Schema.Entry.Builder entryBuilder() {
        return factory.newEntryBuilder();
    }

    /**
     * Returns the stored value's toString, so a stored long ROW_ID comes back as decimal text.
     */
    public String getValue(final String fieldName) {
        Object value = this.builder.getValue(fieldName);
        return value != null ? value.toString() : null;
    }

    /**
     * The target gets stats and semantic type under the same precedence as getProps, and the
     * source validity. It also gets the source value, with null replaced by an empty string.
     */
    public void cloneField(final String sourceFieldName, final Schema.Entry targetEntry) {
        copyProps(sourceFieldName, targetEntry, PropsKey.STATS, PropsKey.SEMANTIC_TYPE);
        with(targetEntry, StringUtils.defaultString(getValue(sourceFieldName)), getValidity(sourceFieldName));
    }

    /**
     * A key with no source value is removed from the target, so props left on a reused target
     * entry do not survive the copy.
     */
    private void copyProps(final String sourceFieldName, final Schema.Entry targetEntry,
            final PropsKey... propsKeys) {
        for (PropsKey propsKey : propsKeys) {
            Optional<String> sourceValue = getProps(sourceFieldName, propsKey);
            if (sourceValue.isPresent()) {
                targetEntry.getProps().put(propsKey.getKey(), sourceValue.get());
            } else {
                targetEntry.getProps().remove(propsKey.getKey());
            }
        }
    }

    /**
     * Reuses the current metadata entry named after the key when present. Otherwise it builds a
     * nullable metadata entry with that name as both name and raw name.
     */
    private Schema.Entry getOrCreateMetadataEntry(final MetadataKey metadataKey, final Schema.Type type) {
        return getMetadataEntry(metadataKey).orElseGet(() -> entryBuilder()
                .withName(metadataKey.name())
                .withRawName(metadataKey.name())
                .withType(type)
                .withMetadata(true)
                .withNullable(true)
                .build());
    }

    private Optional<Schema.Entry> getMetadataEntry(final MetadataKey metadataKey) {
        return this.builder
                .getCurrentEntries()
                .stream()
                .filter(Entry::isMetadata)
                .filter(entry -> metadataKey.name().equals(entry.getName()))
                .findAny();
    }

    /**
     * Expects the ROW_ID metadata value to be stored as a Long, as setRowId and setValue's LONG
     * case store it.
     */
    public long getRowId() {
        return (Long) this.builder.getValue(MetadataKey.ROW_ID.name());
    }

    public void setRowId(final long rowId) {
        Schema.Entry entry = getOrCreateMetadataEntry(MetadataKey.ROW_ID, Type.LONG);
        this.builder.withLong(entry, rowId);
    }

    /**
     * Each constant pairs the prop name used on schema entries with a getter into configuration
     * field metadata. VALIDITY has no getter, so it never comes from configuration.
     */
    @AllArgsConstructor
    public enum PropsKey {
        DATA_TYPE("_dataType", Metadata.FieldMetadata::getDataType),
        SEMANTIC_TYPE("_semanticType", Metadata.FieldMetadata::getSemanticType),
        STATS("_stats", Metadata.FieldMetadata::getStatistics),
        VALIDITY("_valid", null);

        @Getter
        private final String key;

        @Getter
        private final Function<Metadata.FieldMetadata, String> metadataGetter;
    }

    /**
     * Each constant's name() is used as the name and raw name of its metadata entry.
     */
    public enum MetadataKey {
        ROW_ID;
    }

}
