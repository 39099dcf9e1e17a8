/*
 * Enumerates the two encodings, Base64 and X.509, offered for encryption settings; the constants
 * hold no data.
 */
package org.talend.components.s3.datastore;

import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Enum representing the encoding types for encryption.")
public enum Encoding {

    @Documentation("Base64 encoding.")
    BASE64,

    @Documentation("X.509 encoding.")
    X509

}
