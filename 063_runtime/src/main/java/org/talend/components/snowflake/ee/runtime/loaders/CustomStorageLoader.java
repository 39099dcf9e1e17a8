package org.talend.components.snowflake.ee.runtime.loaders;

import java.io.File;

/**
 * Loader for a custom storage location. It uploads and removes nothing; the copy
 * command reads from the given storage location, which must already contain the files.
 */
public class CustomStorageLoader implements StorageLoader {

    /**
     * Starts the name of every staged file produced with this loader.
     */
    public static final String CUSTOM_STORAGE_PREFIX = "custom-";

    private String storageLocation;

    public CustomStorageLoader(final String storageLocation) {

        this.storageLocation = storageLocation;

    }


    @Override
    public void uploadFile(File currentFile) throws Exception {
        // NO-OP
    }

    @Override
    public void removeUploadedFiles() throws Exception {
        // NO-OP
    }

    /**
     * The location is inserted as given, so it must already be valid COPY INTO source syntax,
     * including any quoting and credentials.
     */
    @Override
    public String getCopyIntoCommand(String tempTableName, String copyCommandOptions) {

        return String.format("copy into %1$s from %2$s %3$s", //
                tempTableName, //
                storageLocation, //
                copyCommandOptions);

    }

    @Override
    public String getEncryptionOption() {
        return null;
    }

    @Override
    public String getStoragePrefix() {
        return CUSTOM_STORAGE_PREFIX;
    }

}
