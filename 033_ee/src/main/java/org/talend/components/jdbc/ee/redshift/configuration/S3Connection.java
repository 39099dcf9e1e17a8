package org.talend.components.jdbc.ee.redshift.configuration;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.widget.Credential;
import org.talend.sdk.component.api.meta.Documentation;

/** The S3 account where a Redshift bulk load stages its files (keys copied from a referenced S3 datastore). */
@Data
public class S3Connection implements Serializable {

    @Option
    @Documentation("Access key.")
    private String accessKey;

    @Option
    @Credential
    @Documentation("Secret key.")
    private String secretKey;

    /**
     * Blank or whitespace-only counts as empty. An endpoint switches to path-style access signed
     * for us-east-1, and no region lookup is made.
     */
    @Option
    @Documentation("Service URL of an S3-compatible store; empty for AWS (the bucket's region is looked up).")
    private String endpoint;
}
