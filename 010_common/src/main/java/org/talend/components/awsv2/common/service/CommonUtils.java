package org.talend.components.awsv2.common.service;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.utils.StringUtils;

public class CommonUtils {

    private CommonUtils() {
    }

    public static String stripQuotes(String value) {
        if (value == null) {
            return null;
        }

        // Removes every double quote, not just surrounding ones.
        return value.replace("\"", "");
    }

    public static String formatHost(String host, String protocol) {
        // Null or empty host yields an empty string rather than null; a blank host with spaces is
        // not caught here.
        if (StringUtils.isEmpty(host)) {
            return "";
        }

        if (host.startsWith("http")) {
            // Assume anything that starts with "http" isn't just a hostname and it can be passed to AWS directly
            return host;
        }

        if (StringUtils.isNotBlank(protocol)) {
            if ("http".equals(protocol) || "https".equals(protocol)) {
                return protocol + "://" + host;
            } else {
                // Any other non-blank protocol is prefixed as given, with no "://" added, so "ftp"
                // and "example.com" give "ftpexample.com"; the value must carry its own separator.
                return protocol + host;
            }
        }
        return "https://" + host;
    }

    // This method guarantees that we will not get SDK exception on initializing clients
    public static Region getDefaultRegion() {
        DefaultAwsRegionProviderChain regionProviderChain = DefaultAwsRegionProviderChain.builder().build();

        try {
            return regionProviderChain.getRegion();
        } catch (SdkClientException e) {
            // No region could be resolved from the provider chain, fall back to US_EAST_1
            return Region.US_EAST_1;
        }
    }
}
