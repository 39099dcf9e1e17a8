/*
 * Enumerates two check methods, by account owner and by bucket configuration, as plain constants.
 */
package org.talend.components.s3.datastore;

public enum CheckMethod {
    BY_ACCOUNT_OWNER,
    BUCKET_CONFIGURATION
}
