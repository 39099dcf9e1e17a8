/*
 * Immutable pair of multipart threshold and part size in bytes, with bean-style getters that
 * return the same values as the record accessors.
 */
package org.talend.components.s3.datastore;

/**
 * Multipart settings in bytes.
 */
public record MultipartSettings(long threshold, long partSize) {

    public static final MultipartSettings UNSET = new MultipartSettings(0, 0);

    public long getThreshold() {
        return threshold;
    }

    public long getPartSize() {
        return partSize;
    }

    @Override
    public String toString() {
        // Threshold 8388608 and part size 5242880, for example, render as 8388608/5242880 bytes.
        return threshold + "/" + partSize + " bytes";
    }
}
