package org.talend.components.s3.tableenum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

/**
 * The ListBucket class represents the configuration of a single bucket entry in the list.
 * It encapsulates the details of the bucket and its key prefix, which is used for listing objects within the bucket.
 */
@Documentation("Represents a single bucket entry with a name and an object prefix.")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ListBucket implements Serializable {

    /**
     * Name of the bucket.
     */
    @Option
    @Documentation("The name of the bucket.")
    private String bucketName;

    /**
     * Object prefix in the bucket.
     */
    @Option
    @Documentation("The object prefix in the bucket.")
    private String keyPrefix;
}
