package org.talend.components.processing.datamapper;

/** Basic runtime exception to report errors in the data mapper */
public class DataMapperProcessorException extends RuntimeException {

    /**
     * Wraps a lower-level failure and keeps it as the cause.
     */
    public DataMapperProcessorException(String message, Exception cause) {
        super(message, cause);
    }

    public DataMapperProcessorException(String message) {
        super(message);
    }

}
