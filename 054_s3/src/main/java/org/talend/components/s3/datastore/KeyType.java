/*
 * Enumerates three client-side encryption key kinds: a KMS customer master key, a symmetric master
 * key or an asymmetric master key. Each constant is a plain marker with documentation.
 */
package org.talend.components.s3.datastore;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Enum representing the types of keys for client-side encryption.")
public enum KeyType {

    @Documentation("AWS KMS Customer Master Key (CMK).")
    KMS_CMK,

    @Documentation("Symmetric master key for encryption.")
    SYMMETRIC_MASTER_KEY,

    @Documentation("Asymmetric master key for encryption.")
    ASYMMETRIC_MASTER_KEY

}
