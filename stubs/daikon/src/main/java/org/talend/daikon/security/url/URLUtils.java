// Stand-in for the maker's utility library: URL checks.
package org.talend.daikon.security.url;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public final class URLUtils {

    private URLUtils() {
    }

    /** Whether the URL's host is this machine or a private network address (loopback, any-local, site- or link-local). */
    public static boolean isLocalUrl(final URL url) {
        try {
            for (final InetAddress address : InetAddress.getAllByName(url.getHost())) {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isSiteLocalAddress()
                        || address.isLinkLocalAddress()) {
                    return true;
                }
            }
            return false;
        } catch (final UnknownHostException e) {
            return false;
        }
    }
}
