package org.talend.components.aws;

/** Helpers shared by the AWS client builders. */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * The host with the protocol put in front when it has none ("http"/"https" get "://"; another protocol text is
     * used as given); an empty host gives "". Same rule as the AWS common library's formatHost (010).
     */
    public static String formatHost(final String host, final String protocol) {
        if (host == null || host.isEmpty()) {
            return "";
        }
        if (host.startsWith("http")) {
            return host;
        }
        if (protocol != null && !protocol.isBlank()) {
            return "http".equals(protocol) || "https".equals(protocol) ? protocol + "://" + host : protocol + host;
        }
        return "https://" + host;
    }
}
