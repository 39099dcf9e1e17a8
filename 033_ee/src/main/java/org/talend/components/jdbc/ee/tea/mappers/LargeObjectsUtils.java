/*
 * Reads a JDBC Blob or Clob fully into memory in 16 KB chunks, with a cap of 10,000,000 units:
 * bytes for a Blob, characters for a Clob. A value over the cap, or any read failure, is logged
 * and replaced with an empty result rather than thrown. The large object is freed in every case,
 * including early returns.
 */
package org.talend.components.jdbc.ee.tea.mappers;

import static lombok.AccessLevel.PRIVATE;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.input.CountingInputStream;

@Slf4j
@NoArgsConstructor(access = PRIVATE)
public class LargeObjectsUtils {

    /**
     * One limit serves both methods, counted in bytes for Blobs and in chars for Clobs.
     */
    private static final long MAX_LOB_SIZE = 10_000_000L; // 10 MB

    private static final int BUFFER_SIZE = 16_384; // 16 KB

    public static byte[] asByteArray(final Blob blob, final String fieldName) {
        try (final CountingInputStream countingInputStream = new CountingInputStream(blob.getBinaryStream())) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] data = new byte[BUFFER_SIZE];
            int nRead;
            while ((nRead = countingInputStream.read(data, 0, data.length)) != -1) {
                // The count is checked after each read, so it includes the chunk just read; a
                // 10,000,001-byte Blob fails on the chunk that crosses the limit and yields an
                // empty array, not a truncated one.
                if (countingInputStream.getByteCount() > MAX_LOB_SIZE) {
                    log.warn("Won't read Blob field {} because it exceeds the size limit: {} bytes", fieldName, MAX_LOB_SIZE);

                    return new byte[0];
                }
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            log.warn("Cannot read Blob field {}", fieldName, e);

            return new byte[0];
        } finally {
            try {
                // Runs after the return value is computed, including on the size-limit and error
                // paths; a failure to free is only logged.
                blob.free();
            } catch (final SQLException e) {
                log.warn("Failed to free the Blob field {}", fieldName, e);
            }
        }
    }

    public static String asString(final Clob clob, final String fieldName) {
        try (final Reader characterStream = clob.getCharacterStream()) {
            final StringBuilder buffer = new StringBuilder();
            final char[] data = new char[BUFFER_SIZE];
            int nRead;
            while ((nRead = characterStream.read(data, 0, data.length)) != -1) {
                buffer.append(data, 0, nRead);
                // Checked after appending, so up to one extra 16 KB chunk is held before the
                // oversized Clob is dropped.
                if (buffer.length() > MAX_LOB_SIZE) {
                    log.warn("Won't read Clob field {} because it exceeds the size limit: {} characters", fieldName,
                            MAX_LOB_SIZE);

                    return "";
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            log.warn("Cannot read Clob field {}", fieldName, e);

            return "";
        } finally {
            try {
                clob.free();
            } catch (final SQLException e) {
                log.warn("Failed to free the Clob field {}", fieldName, e);
            }
        }
    }

}
