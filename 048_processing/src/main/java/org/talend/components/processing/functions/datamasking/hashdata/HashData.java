/*
 * Replaces each processed field value with its SHA-256 digest as a lowercase hex string, and hands
 * the "_hashed" suffix and the STRING type to the base class for the output column.
 */
package org.talend.components.processing.functions.datamasking.hashdata;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.talend.components.processing.functions.AbstractSimpleFunction;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;

public class HashData extends AbstractSimpleFunction<HashDataConfiguration> {

    private static final long serialVersionUID = 9085467762739458688L;

    public HashData(final HashDataConfiguration configuration) {
        super(configuration, "_hashed", DataType.STRING);
    }

    @Override
    protected void compile(RecordBuilder firstRecord) {
    }

    @Override
    protected String apply(RecordBuilder recordBuilder, String fieldName) {
        String originalValue = recordBuilder.getValue(fieldName);
        // Null and empty values are returned unchanged rather than hashed, and any other value
        // becomes a 64-character hex digest.
        return StringUtils.isEmpty(originalValue) ? originalValue : DigestUtils.sha256Hex(originalValue);
    }
}
