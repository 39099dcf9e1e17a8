// Stand-in for the WS-Security password callback: asks a CallbackHandler for the password of an identifier.
package org.apache.wss4j.common.ext;

import javax.security.auth.callback.Callback;

/**
 * Unlike WSS4J's class, this carries no password type or key.
 */
public class WSPasswordCallback implements Callback {

    public static final int USERNAME_TOKEN = 2;

    private final String identifier;

    private final int usage;

    private String password;

    public WSPasswordCallback(final String identifier, final int usage) {
        this.identifier = identifier;
        this.usage = usage;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getUsage() {
        return usage;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }
}
