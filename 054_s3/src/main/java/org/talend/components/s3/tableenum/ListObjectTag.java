package org.talend.components.s3.tableenum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The ListObjectTag class represents a tag that can be associated with an object in an S3 bucket.
 * It contains the tag's key and value.
 */
@Documentation("Object tag entry for an S3 object.")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ListObjectTag implements Serializable {

    /**
     * Object Tag Key.
     */
    @Option
    @Documentation("Tag Key.")
    private String objectTagKey;

    /**
     * Object Tag Value.
     */
    @Option
    @Documentation("Tag Value.")
    private String objectTagValue;
}
