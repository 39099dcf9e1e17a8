/*
 * Uploads local files to a storage stage, builds Snowflake COPY INTO statements from them, and
 * removes the uploaded files.
 */
package org.talend.components.snowflake.ee.runtime.loaders;

import java.io.File;

public interface StorageLoader {

    /**
     * Placeholders in order: target table, source location, extra options.
     */
    String COPY_INTO_COMMAND = "copy into %1$s from %2$s %3$s";

    /**
     * Placeholders: table name, then the load job id.
     */
    String QUERY_VALIDATION_COMMAND = "select * from table (validate (%1$s, job_id => '%2$s'))";

    void uploadFile(File file) throws Exception;

    void removeUploadedFiles() throws Exception;

    String getCopyIntoCommand(String temporaryTableName, String folderInBucket);

    String getEncryptionOption();

    String getStoragePrefix();

}
