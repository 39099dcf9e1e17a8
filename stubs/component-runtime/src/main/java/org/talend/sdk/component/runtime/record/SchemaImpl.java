// Stand-in for the component framework's schema implementation: immutable schemas and entries with their builders.
package org.talend.sdk.component.runtime.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talend.sdk.component.api.record.Schema;

public final class SchemaImpl implements Schema {

    private final Type type;

    private final Schema elementSchema;

    private final List<Entry> entries;

    private final Map<String, String> props;

    SchemaImpl(final Type type, final Schema elementSchema, final List<Entry> entries, final Map<String, String> props) {
        this.type = type;
        this.elementSchema = elementSchema;
        this.entries = List.copyOf(entries);
        this.props = new LinkedHashMap<>(props);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public Schema getElementSchema() {
        return elementSchema;
    }

    @Override
    public List<Entry> getEntries() {
        return entries.stream().filter(e -> !e.isMetadata()).collect(Collectors.toList());
    }

    @Override
    public List<Entry> getMetadata() {
        return entries.stream().filter(Entry::isMetadata).collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getProps() {
        return props;
    }

    @Override
    public Schema.Builder toBuilder() {
        return new BuilderImpl(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof SchemaImpl)) {
            return false;
        }
        final SchemaImpl other = (SchemaImpl) o;
        return type == other.type && Objects.equals(elementSchema, other.elementSchema) && entries.equals(other.entries)
                && props.equals(other.props);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, entries);
    }

    @Override
    public String toString() {
        return "Schema{type=" + type + (elementSchema == null ? "" : ", element=" + elementSchema)
                + (entries.isEmpty() ? "" : ", entries=" + entries) + (props.isEmpty() ? "" : ", props=" + props) + "}";
    }

    public static final class BuilderImpl implements Schema.Builder {

        private Type type;

        private Schema elementSchema;

        private final List<Entry> entries = new ArrayList<>();

        private final Map<String, String> props = new LinkedHashMap<>();

        public BuilderImpl(final Type type) {
            this.type = type;
        }

        BuilderImpl(final Schema model) {
            this.type = model.getType();
            this.elementSchema = model.getElementSchema();
            model.getAllEntries().forEach(entries::add);
            props.putAll(model.getProps());
        }

        @Override
        public Schema.Builder withType(final Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Schema.Builder withElementSchema(final Schema schema) {
            this.elementSchema = schema;
            return this;
        }

        @Override
        public Schema.Builder withEntry(final Entry entry) {
            entries.removeIf(e -> e.getName().equals(entry.getName()));
            entries.add(entry);
            return this;
        }

        @Override
        public Schema.Builder remove(final String name) {
            entries.removeIf(e -> e.getName().equals(name));
            return this;
        }

        @Override
        public Schema.Builder remove(final Entry entry) {
            return remove(entry.getName());
        }

        @Override
        public Schema.Builder withProp(final String key, final String value) {
            props.put(key, value);
            return this;
        }

        @Override
        public Schema.Builder withProps(final Map<String, String> props) {
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        @Override
        public Schema build() {
            return new SchemaImpl(type, elementSchema, entries, props);
        }
    }

    public static final class EntryImpl implements Schema.Entry {

        private final String name;

        private final String rawName;

        private final Type type;

        private final boolean nullable;

        private final boolean metadata;

        private final Object defaultValue;

        private final Schema elementSchema;

        private final String comment;

        private final Map<String, String> props;

        private EntryImpl(final EntryBuilderImpl b) {
            // The name is kept exactly as given, unlike the framework's entry, which replaces
            // characters not allowed in a name and keeps the given name as the raw name.
            this.name = Objects.requireNonNull(b.name, "entry name");
            this.rawName = b.rawName;
            this.type = Objects.requireNonNull(b.type, "entry type of " + b.name);
            this.nullable = b.nullable;
            this.metadata = b.metadata;
            this.defaultValue = b.defaultValue;
            this.elementSchema = b.elementSchema;
            this.comment = b.comment;
            this.props = new LinkedHashMap<>(b.props);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getRawName() {
            return rawName;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public boolean isNullable() {
            return nullable;
        }

        @Override
        public boolean isMetadata() {
            return metadata;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getDefaultValue() {
            return (T) defaultValue;
        }

        @Override
        public Schema getElementSchema() {
            return elementSchema;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public Map<String, String> getProps() {
            return props;
        }

        @Override
        public Entry.Builder toBuilder() {
            return new EntryBuilderImpl(this);
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof EntryImpl)) {
                return false;
            }
            final EntryImpl other = (EntryImpl) o;
            return name.equals(other.name) && type == other.type && nullable == other.nullable && metadata == other.metadata
                    && Objects.equals(rawName, other.rawName) && Objects.equals(elementSchema, other.elementSchema)
                    && props.equals(other.props);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }

        @Override
        public String toString() {
            return name + ":" + type + (nullable ? "?" : "") + (props.isEmpty() ? "" : props);
        }
    }

    public static final class EntryBuilderImpl implements Schema.Entry.Builder {

        private String name;

        private String rawName;

        private Type type;

        private boolean nullable;

        private boolean metadata;

        private Object defaultValue;

        private Schema elementSchema;

        private String comment;

        private final Map<String, String> props = new LinkedHashMap<>();

        public EntryBuilderImpl() {
        }

        EntryBuilderImpl(final Entry model) {
            name = model.getName();
            rawName = model.getRawName();
            type = model.getType();
            nullable = model.isNullable();
            metadata = model.isMetadata();
            defaultValue = model.getDefaultValue();
            elementSchema = model.getElementSchema();
            comment = model.getComment();
            props.putAll(model.getProps());
        }

        @Override
        public Entry.Builder withName(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Entry.Builder withRawName(final String rawName) {
            this.rawName = rawName;
            return this;
        }

        @Override
        public Entry.Builder withType(final Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Entry.Builder withNullable(final boolean nullable) {
            this.nullable = nullable;
            return this;
        }

        @Override
        public Entry.Builder withMetadata(final boolean metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public <T> Entry.Builder withDefaultValue(final T value) {
            this.defaultValue = value;
            return this;
        }

        @Override
        public Entry.Builder withElementSchema(final Schema schema) {
            this.elementSchema = schema;
            return this;
        }

        @Override
        public Entry.Builder withComment(final String comment) {
            this.comment = comment;
            return this;
        }

        @Override
        public Entry.Builder withProp(final String key, final String value) {
            props.put(key, value);
            return this;
        }

        @Override
        public Entry.Builder withProps(final Map<String, String> props) {
            if (props != null) {
                this.props.putAll(props);
            }
            return this;
        }

        @Override
        public Entry build() {
            return new EntryImpl(this);
        }
    }
}
