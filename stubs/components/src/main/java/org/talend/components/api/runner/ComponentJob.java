// Stand-in for the studio job that runs a component of the older model: builds the settings of a definition
// from a properties file (keys are property paths, e.g. storageProperties.storage=INTERNAL), then runs its
// runtime as a job would: initialize and validate; a driver runtime runs once at the driver; a sink's writer is
// opened, gets each input row (a JSON object turned into an Avro record of the input schema) and is closed.
// It prints the return values and the rejected rows as JSON lines. "migrate" loads stored settings of a given
// version and runs the settings' post-deserialize migrations, printing the migrated values.
//
// Command line: run <definition class> <settings.properties> [rows.json]
//               migrate <definition class> <fromVersion> <settings.properties>
package org.talend.components.api.runner;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.IndexedRecord;
import org.talend.components.api.component.ComponentDefinition;
import org.talend.components.api.component.ConnectorTopology;
import org.talend.components.api.component.runtime.ComponentDriverInitialization;
import org.talend.components.api.component.runtime.ExecutionEngine;
import org.talend.components.api.component.runtime.Result;
import org.talend.components.api.component.runtime.Sink;
import org.talend.components.api.component.runtime.SourceOrSink;
import org.talend.components.api.component.runtime.WriteOperation;
import org.talend.components.api.component.runtime.Writer;
import org.talend.components.api.component.runtime.WriterWithFeedback;
import org.talend.components.api.container.DefaultComponentRuntimeContainerImpl;
import org.talend.components.api.properties.ComponentProperties;
import org.talend.components.common.FixedConnectorsComponentProperties;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.ValidationResult;
import org.talend.daikon.properties.property.EnumProperty;
import org.talend.daikon.properties.property.Property;

/**
 * Both entry points start in properties(), which builds the settings tree by reflection and
 * converts each path's text through convert, skipping version markers. That tree then feeds either
 * the runtime life cycle in run or the chain of postDeserialize calls in migrate. In run, rows go
 * from JSON through toJava maps, then through toRecord and toAvro, typed against the input schema,
 * and on to the writer. Rejected records come back as maps through toMap. Every result lands in
 * one insertion-ordered map, and print keeps that order.
 */
public class ComponentJob {

    /** Key of the rejected rows in the result of run. */
    public static final String REJECT = "REJECT";

    /**
     * Dispatches on the first argument. run needs at least 3 arguments: the rows file is optional,
     * giving no rows when absent, and arguments past the fourth are ignored. migrate needs exactly
     * 4. Anything else prints the usage and exits with status 2.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length >= 3 && "run".equals(args[0])) {
            ComponentDefinition definition = definition(args[1]);
            List<Map<String, Object>> rows = args.length > 3 ? readRows(new FileReader(args[3])) : List.of();
            print(new ComponentJob().run(definition, load(args[2]), rows));
        } else if (args.length == 4 && "migrate".equals(args[0])) {
            print(new ComponentJob().migrate(definition(args[1]), Integer.parseInt(args[2]), load(args[3])));
        } else {
            System.err.println("usage: run <definition class> <settings.properties> [rows.json]\n"
                    + "       migrate <definition class> <fromVersion> <settings.properties>");
            System.exit(2);
        }
    }

    /** Runs the component on the rows and returns its return values and, under REJECT, its rejected rows. */
    public Map<String, Object> run(final ComponentDefinition definition, final Map<String, String> settings,
            final List<Map<String, Object>> rows) throws IOException {
        ComponentProperties properties = properties(definition, settings);
        // Takes the first topology the definition reports; when there are several, which one comes
        // first depends on the set's iteration order.
        ConnectorTopology topology = definition.getSupportedConnectorTopologies().iterator().next();
        // Only the class name is used from the RuntimeInfo, and newInstance creates the runtime
        // through its public no-argument constructor.
        String runtimeClass = definition.getRuntimeInfo(ExecutionEngine.DI, properties, topology).getRuntimeClassName();
        SourceOrSink runtime = newInstance(runtimeClass);
        // The id is the definition name plus "_1", so a definition named Foo runs as Foo_1. The
        // same id is the writer's uId and the key under which return values are read back from the
        // container.
        String componentId = definition.getName() + "_1";
        DefaultComponentRuntimeContainerImpl container = new DefaultComponentRuntimeContainerImpl(componentId);
        // initialize must come before validate. An ERROR status from either one stops the run;
        // warnings and a null result let it continue.
        check(runtime.initialize(container, properties));
        check(runtime.validate(container));
        Map<String, Object> out = new LinkedHashMap<>();
        // A driver runtime does its one-off work before any writing starts.
        if (runtime instanceof ComponentDriverInitialization) {
            ((ComponentDriverInitialization<?>) runtime).runAtDriver(container);
        }
        if (runtime instanceof Sink) {
            WriteOperation<?> operation = ((Sink) runtime).createWriteOperation();
            // The operation is initialized once, before its single writer is made, and the writer
            // is opened with the component id as its uId.
            operation.initialize(container);
            Writer<?> writer = operation.createWriter(container);
            writer.open(componentId);
            // Rows can be converted only when the settings expose an input schema. Otherwise
            // schema stays null and toRecord throws on the first row, but an empty row list still
            // passes through open and close.
            Schema schema = properties instanceof FixedConnectorsComponentProperties
                    ? ((FixedConnectorsComponentProperties) properties).getInputSchema()
                    : null;
            for (Map<String, Object> row : rows) {
                writer.write(toRecord(schema, row));
            }
            Object result = writer.close();
            // Counts are copied only when close returns a Result, and NB_LINE, NB_SUCCESS and
            // NB_REJECT then become the first keys of out.
            if (result instanceof Result) {
                out.put("NB_LINE", ((Result) result).getTotalCount());
                out.put("NB_SUCCESS", ((Result) result).getSuccessCount());
                out.put("NB_REJECT", ((Result) result).getRejectCount());
            }
            // The operation is finalized after close, with the single writer's close result.
            finalize(operation, result, container);
            // Rejected rows are read after finalize, and each one must be an IndexedRecord. Every
            // writer with feedback gets a REJECT entry, even an empty list.
            if (writer instanceof WriterWithFeedback) {
                List<Map<String, Object>> rejects = new ArrayList<>();
                for (Object reject : ((WriterWithFeedback<?, ?, ?>) writer).getRejectedWrites()) {
                    rejects.add(toMap((IndexedRecord) reject));
                }
                out.put(REJECT, rejects);
            }
        }
        // Values the runtime stored under its own id are added last and overwrite same-named keys
        // such as NB_LINE in place. Null values are dropped, so they neither appear in out nor
        // overwrite anything.
        container.getData(componentId).forEach((key, value) -> {
            if (value != null) {
                out.put(key, value);
            }
        });
        return out;
    }

    /**
     * Loads stored settings of version fromVersion (a nested group may carry its own version under
     * "path.__version") and runs their migrations; returns every value by path, plus "migrated".
     */
    public Map<String, Object> migrate(final ComponentDefinition definition, final int fromVersion,
            final Map<String, String> settings) {
        // The settings class must extend PropertiesImpl. Migration starts at the root with an
        // empty path prefix and the version given on the command line.
        PropertiesImpl properties = (PropertiesImpl) properties(definition, settings);
        boolean migrated = migrate(properties, "", fromVersion, settings);
        Map<String, Object> out = new LinkedHashMap<>();
        // Values are read after migrating, so out holds the migrated values, with "migrated" as
        // the last key.
        values(properties, "", out);
        out.put("migrated", migrated);
        return out;
    }

    /** Builds and initializes the definition's settings, then applies the given values. */
    public ComponentProperties properties(final ComponentDefinition definition, final Map<String, String> settings) {
        // The settings class needs a public constructor that takes a String name. The root is
        // named "properties", but that name is not part of any setting path.
        try {
            PropertiesImpl properties = (PropertiesImpl) definition.getPropertyClass().getConstructor(String.class)
                    .newInstance("properties");
            // The file's values are applied after init(), so they override the defaults it sets.
            properties.init();
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                // Keys ending in ".__version" only carry the per-group versions used by migrate
                // and name no setting.
                if (!entry.getKey().endsWith(".__version")) {
                    set(properties, entry.getKey(), entry.getValue());
                }
            }
            return (ComponentProperties) properties;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Migrates depth-first: each nested group first, then the group itself. A nested group uses
     * its own "<path>.__version" value if one exists, else its parent's version. For example, with
     * fromVersion 0 and connection.__version=2, connection and its subgroups without their own
     * marker migrate from 2, while the root migrates from 0.
     */
    private static boolean migrate(final PropertiesImpl properties, final String path, final int version,
            final Map<String, String> settings) {
        boolean migrated = false;
        for (PropertiesImpl nested : properties.getNestedProperties()) {
            String nestedPath = path + nested.getName();
            String own = settings.get(nestedPath + ".__version");
            // Both |= and the trailing | skip short-circuiting, so every group's postDeserialize
            // runs even after another one has reported a change.
            migrated |= migrate(nested, nestedPath + ".", own == null ? version : Integer.parseInt(own), settings);
        }
        return properties.postDeserialize(version, null, true) | migrated;
    }

    /**
     * Flattens the tree into dotted keys of stored values, own settings before nested groups; for
     * example, tableName inside group table becomes "table.tableName".
     */
    private static void values(final PropertiesImpl properties, final String path, final Map<String, Object> out) {
        properties.getOwnProperties().forEach((name, property) -> out.put(path + name, property.getStoredValue()));
        for (PropertiesImpl nested : properties.getNestedProperties()) {
            values(nested, path + nested.getName() + ".", out);
        }
    }

    /**
     * Walks every path part but the last through getNested, then looks up the last part among that
     * group's own properties. An unknown group or setting throws IllegalArgumentException naming
     * the whole path.
     */
    private static void set(final PropertiesImpl root, final String path, final String text) {
        String[] parts = path.split("\\.");
        PropertiesImpl target = root;
        for (int i = 0; i < parts.length - 1 && target != null; i++) {
            target = target.getNested(parts[i]);
        }
        Property<?> property = target == null ? null : target.getOwnProperties().get(parts[parts.length - 1]);
        if (property == null) {
            throw new IllegalArgumentException("No setting " + path);
        }
        property.setStoredValue(convert(property, text));
    }

    /**
     * Chooses the conversion by the property's declared type name. Null gives null, and empty text
     * gives null for every type except String. So "dieOnError=" clears the flag, while
     * "table.tableName=" sets an empty name.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(final Property<?> property, final String text) {
        String type = property.getType();
        if (text == null || (text.isEmpty() && !String.class.getName().equals(type))) {
            return null;
        }
        // Enums match the exact constant name after trimming, so " UPSERT " gives UPSERT; an
        // unknown name throws IllegalArgumentException.
        if (property instanceof EnumProperty) {
            return Enum.valueOf((Class) ((EnumProperty) property).getEnumType(), text.trim());
        }
        switch (type) {
        // Boolean.valueOf gives true only for "true" in any letter case; every other text gives
        // false.
        case "java.lang.Boolean":
            return Boolean.valueOf(text.trim());
        case "java.lang.Integer":
            // Text that is not a whole number throws NumberFormatException.
            return Integer.valueOf(text.trim());
        case "org.apache.avro.Schema":
            // A schema value is Avro schema JSON, parsed without trimming.
            return new Schema.Parser().parse(text);
        // A list value is a JSON array whose elements go through toJava, so ["a",1] becomes "a"
        // and Integer 1.
        case "java.util.List":
            List<Object> list = new ArrayList<>();
            for (JsonValue value : Json.createReader(new StringReader(text)).readArray()) {
                list.add(toJava(value));
            }
            return list;
        // Every other declared type keeps the raw text, untrimmed.
        default:
            return text;
        }
    }

    /**
     * Maps JSON values to plain Java types: strings, booleans, null, lists and insertion-ordered
     * maps, with numbers narrowed as below.
     */
    private static Object toJava(final JsonValue value) {
        switch (value.getValueType()) {
        case STRING:
            return ((JsonString) value).getString();
        case NUMBER:
            BigDecimal number = ((JsonNumber) value).bigDecimalValue();
            // A number with scale 0 or below is whole: 7 and 1e3 give Integer 7 and 1000. A number
            // with a positive scale becomes a Double, so 1.0 stays Double because its scale is 1.
            // Whole values outside the long range throw ArithmeticException.
            if (number.scale() <= 0) {
                long whole = number.longValueExact();
                // The int cast keeps the value only within the int range: 3000000000 casts to
                // -1294967296, so it stays a Long. The (Object) casts matter here, because a plain
                // int/long ternary would promote both branches to long and always box a Long.
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return number.doubleValue();
        case TRUE:
            return true;
        case FALSE:
            return false;
        case NULL:
            return null;
        case ARRAY:
            List<Object> list = new ArrayList<>();
            ((JsonArray) value).forEach(v -> list.add(toJava(v)));
            return list;
        // Only OBJECT is left at this point.
        default:
            Map<String, Object> map = new LinkedHashMap<>();
            ((JsonObject) value).forEach((k, v) -> map.put(k, toJava(v)));
            return map;
        }
    }

    /** The rows of a JSON array of objects. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readRows(final Reader json) {
        // Every array element must be a JSON object; any other value fails the Map cast with
        // ClassCastException.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonValue value : Json.createReader(json).readArray()) {
            rows.add((Map<String, Object>) toJava(value));
        }
        return rows;
    }

    /**
     * Fills each schema field from the row key of the same name, converted to the field's non-null
     * type. Row keys missing from the schema are ignored, and schema fields missing from the row
     * become null.
     */
    private static IndexedRecord toRecord(final Schema schema, final Map<String, Object> row) {
        if (schema == null) {
            throw new IllegalStateException("The component has no input schema");
        }
        GenericData.Record record = new GenericData.Record(schema);
        for (Schema.Field field : schema.getFields()) {
            record.put(field.pos(), toAvro(nonNull(field.schema()), row.get(field.name())));
        }
        return record;
    }

    /**
     * Picks the first non-null branch of a union, so ["null","string"] gives string. A non-union,
     * or a union holding only null, is returned unchanged.
     */
    private static Schema nonNull(final Schema schema) {
        if (schema.getType() == Schema.Type.UNION) {
            for (Schema type : schema.getTypes()) {
                if (type.getType() != Schema.Type.NULL) {
                    return type;
                }
            }
        }
        return schema;
    }

    /**
     * Converts a value to the Java type that Avro generic records hold for the field's type; null
     * passes through unchanged.
     */
    private static Object toAvro(final Schema schema, final Object value) {
        if (value == null) {
            return null;
        }
        switch (schema.getType()) {
        case INT:
            // An ISO date string becomes days since 1970-01-01, so "1970-01-11" gives 10. Other
            // numbers are truncated by intValue, so 2.9 gives 2.
            if (schema.getLogicalType() instanceof LogicalTypes.Date && value instanceof String) {
                return (int) java.time.LocalDate.parse((String) value).toEpochDay();
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        case LONG:
            // A timestamp string must be an ISO instant such as "1970-01-01T00:00:01Z", which
            // gives 1000 ms.
            if (schema.getLogicalType() instanceof LogicalTypes.TimestampMillis && value instanceof String) {
                return java.time.Instant.parse((String) value).toEpochMilli();
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        case DOUBLE:
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        case FLOAT:
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        case BOOLEAN:
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        // Every other type receives text: a String as it is, anything else through toString, so 12
        // gives "12".
        default:
            return value instanceof String ? value : value.toString();
        }
    }

    /**
     * Copies a reject record field by field in schema order. Avro text such as Utf8 becomes a
     * String so that json() quotes it.
     */
    private static Map<String, Object> toMap(final IndexedRecord record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Schema.Field field : record.getSchema().getFields()) {
            Object value = record.get(field.pos());
            map.put(field.name(), value instanceof CharSequence ? value.toString() : value);
        }
        return map;
    }

    /**
     * Raw types let the untyped close result pass as the operation's result type, which run's
     * WriteOperation<?> could not accept.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void finalize(final WriteOperation operation, final Object result,
            final DefaultComponentRuntimeContainerImpl container) {
        operation.finalize(List.of(result), container);
    }

    /**
     * Only an ERROR status stops the job; null and every other status pass.
     */
    private static void check(final ValidationResult result) {
        if (result != null && result.getStatus() == ValidationResult.Result.ERROR) {
            throw new IllegalStateException(result.getMessage());
        }
    }

    /**
     * The class must have a public no-argument constructor and implement ComponentDefinition.
     */
    private static ComponentDefinition definition(final String className) throws ReflectiveOperationException {
        return (ComponentDefinition) Class.forName(className).getConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(final String className) {
        try {
            return (T) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A key repeated in the file keeps its last value. Keys are stored sorted, so properties()
     * applies the settings in alphabetical path order, not in file order.
     */
    private static Map<String, String> load(final String file) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(file)) {
            props.load(reader);
        }
        Map<String, String> map = new LinkedHashMap<>();
        props.stringPropertyNames().stream().sorted().forEach(k -> map.put(k, props.getProperty(k)));
        return map;
    }

    /**
     * Prints each entry as a one-line JSON object in out's order. The REJECT list is split up, so
     * that each rejected row gets its own {"REJECT": …} line.
     */
    private static void print(final Map<String, Object> out) {
        for (Map.Entry<String, Object> entry : out.entrySet()) {
            if (REJECT.equals(entry.getKey())) {
                for (Object row : (List<?>) entry.getValue()) {
                    System.out.println("{\"REJECT\":" + json(row) + "}");
                }
            } else {
                System.out.println("{" + json(entry.getKey()) + ":" + json(entry.getValue()) + "}");
            }
        }
    }

    /**
     * Builds JSON by hand. Numbers and booleans print through toString, and maps and lists
     * recurse, with map keys going through json too.
     */
    private static String json(final Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            // A length above 1 means an element was already written, because the builder starts
            // with just its opening bracket.
            StringBuilder sb = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            ((List<?>) value).forEach(v -> sb.append(sb.length() > 1 ? "," : "").append(json(v)));
            return sb.append(']').toString();
        }
        // Everything else, such as strings, enums and schemas, is wrapped in a one-element
        // javax.json array so that its string escaping can be borrowed; for example, a"b gives
        // "a\"b".
        return Json.createArrayBuilder().add(String.valueOf(value)).build().get(0).toString();
    }
}
