package org.talend.components.samba.common;

/**
 * Format of the remote file; the stream library reads and writes JSON and CSV.
 */
public enum FileType {
    /**
     * Only JSON and CSV have a reader and writer in RecordConverterFactory; the others throw.
     */
    JSON,
    CSV,
    AVRO,
    EXCEL
}
