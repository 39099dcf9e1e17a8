package org.talend.components.aws;

import java.util.HashMap;

import lombok.Data;

/**
 * AWS connection settings of one client: credentials, region (or "DEFAULT"), optional region endpoint, client
 * configuration (option name -> value) and assume-role settings. Equal settings share a cached client.
 */
@Data
public class SettingHelper {

    /** STATIC_CREDENTIALS uses accessKey/secretKey; anything else the SDK's default chain. */
    private String credentialProvider;

    private String accessKey;

    private String secretKey;

    private String region;

    private String regionEndpoint;

    private boolean useRegionEndpoint;

    /** Whether the user gave a custom client configuration table. */
    private boolean configClient;

    private HashMap<String, String> clientConfiguration = new HashMap<>();

    /**
     * arn is the role assumed through STS, and a blank roleSessionName becomes "aws-session"
     * there.
     */
    private boolean assumeRole;

    private String arn;

    private String roleSessionName;

    /** Session duration in seconds. */
    private Integer sessionDuration;

    /** Region of the STS call. */
    private String signingRegion;
}
