/*
 * Converts a value read from a JDBC result into a String for the STRING target type, going through
 * a fixed order of checks. Known value types, listed by canonical class name so that
 * driver-specific classes need no compile-time reference, map through the lookup table; Blobs,
 * Clobs and subclasses of the date and time types are then handled by instanceof-style checks.
 * Timestamps become ISO instants in UTC, and bytes are decoded as UTF-8. Any failure during
 * conversion is rethrown through newCastException.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.talend.sdk.tea.v3.TeaType;

@Slf4j
public class StringMapper implements FieldMapper<String> {

    /**
     * Single shared instance behind the static mapString entry point; the mapper keeps no per-call
     * state.
     */
    private static final StringMapper INSTANCE = new StringMapper();

    private StringMapper() {

    }

    @Override
    public TeaType getTargetType() {
        return TeaType.STRING;
    }

    @Override
    public String map(final Object fieldAsObject, final String fieldName, final Class<String> expectedType) {
        if (fieldAsObject == null) {
            return null;
        }

        // The raw Class is kept outside the try so the catch can report the runtime type in the
        // cast error.
        final Class dbType = fieldAsObject.getClass();
        try {
            if (String.class == dbType) {
                return (String) fieldAsObject;
            }

            // The lookup uses exact canonical names, so subclasses miss here and fall through to
            // the isAssignableFrom checks below.
            if (PARTIAL_SUPPORT_CLASSES.containsKey(dbType.getCanonicalName())) {
                return PARTIAL_SUPPORT_CLASSES.get(dbType.getCanonicalName()).apply(fieldAsObject);
            }

            if (Blob.class.isAssignableFrom(dbType)) {
                return blobToString((Blob) fieldAsObject, fieldName);
            }

            if (Clob.class.isAssignableFrom(dbType)) {
                return clobToString((Clob) fieldAsObject, fieldName);
            }

            if (Date.class.isAssignableFrom(dbType)) {
                return fieldAsObject.toString();
            }

            if (Time.class.isAssignableFrom(dbType)) {
                return fieldAsObject.toString();
            }

            if (Timestamp.class.isAssignableFrom(dbType)) {
                return timeStampToString((Timestamp) fieldAsObject);
            }

            if (byte[].class.isAssignableFrom(dbType)) {
                return byteArrayToString((byte[]) fieldAsObject);
            }

            // For anything not matched above, this cast to String fails, and the catch turns that
            // ClassCastException into the mapper's cast error.
            return expectedType.cast(fieldAsObject);
        } catch (Throwable e) {
            throw newCastException(fieldName, dbType);
        }
    }

    public static String mapString(final Object fieldAsObject, final String fieldName) {
        return INSTANCE.map(fieldAsObject, fieldName, String.class);
    }

    /**
     * Declared after INSTANCE, but it is fully built during class initialization, before any map
     * call can read it.
     */
    private static final Map<String, Function<Object, String>> PARTIAL_SUPPORT_CLASSES =
            ImmutableMap.<String, Function<Object, String>>builder()
                    .put(BigDecimal.class.getCanonicalName(), Object::toString)
                    .put(Boolean.class.getCanonicalName(), Object::toString)
                    .put(Long.class.getCanonicalName(), Object::toString)
                    .put(Integer.class.getCanonicalName(), Object::toString)
                    .put(Short.class.getCanonicalName(), Object::toString)
                    .put(Float.class.getCanonicalName(), Object::toString)
                    .put(Double.class.getCanonicalName(), Object::toString)
                    .put(Date.class.getCanonicalName(), Object::toString)
                    .put(Time.class.getCanonicalName(), Object::toString)
                    .put(LocalDate.class.getCanonicalName(), Object::toString)
                    .put(LocalDateTime.class.getCanonicalName(), Object::toString)
                    .put(LocalTime.class.getCanonicalName(), Object::toString)
                    .put(Timestamp.class.getCanonicalName(), fieldAsObject -> timeStampToString((Timestamp) fieldAsObject))
                    .put("net.snowflake.client.jdbc.SnowflakeTimestampWithTimezone",
                            fieldAsObject -> timeStampToString((Timestamp) fieldAsObject))
                    .put("net.snowflake.client.jdbc.SnowflakeTimeWithTimezone", Object::toString)
                    .put("org.postgresql.geometric.PGpoint", Object::toString)
                    .put(byte[].class.getCanonicalName(), fieldAsObject -> byteArrayToString((byte[]) fieldAsObject))
                    .put(UUID.class.getCanonicalName(), Object::toString)
                    .build();

    /**
     * ISO_INSTANT formats in UTC with a trailing Z, so the result does not depend on the JVM
     * default time zone, unlike Timestamp.toString.
     */
    static String timeStampToString(final Timestamp timestamp) {
        return DateTimeFormatter.ISO_INSTANT.format(timestamp.toInstant());
    }

    private static String clobToString(final Clob clob, final String fieldName) {
        return LargeObjectsUtils.asString(clob, fieldName);
    }

    private static String blobToString(final Blob blob, final String fieldName) {
        // An oversized or unreadable Blob comes back from LargeObjectsUtils as an empty array and
        // so maps to "".
        return new String(LargeObjectsUtils.asByteArray(blob, fieldName), UTF_8);
    }

    private static String byteArrayToString(final byte[] byteArray) {
        // Byte sequences that are not valid UTF-8 are replaced with the Unicode replacement
        // character instead of failing.
        return new String(byteArray, UTF_8);
    }

}
