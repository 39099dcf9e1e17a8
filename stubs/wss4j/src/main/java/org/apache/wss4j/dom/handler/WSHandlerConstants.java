// Stand-in for the WS-Security handler's configuration keys: the ones the connectors set.
package org.apache.wss4j.dom.handler;

public final class WSHandlerConstants {

    /** The actions to run, space separated (only {@link #USERNAME_TOKEN} is known here). */
    public static final String ACTION = "action";

    public static final String USERNAME_TOKEN = "UsernameToken";

    /** "PasswordText" (the password as is). */
    public static final String PASSWORD_TYPE = "passwordType";

    public static final String USER = "user";

    /** A javax.security.auth.callback.CallbackHandler that fills a WSPasswordCallback with the user's password. */
    public static final String PW_CALLBACK_REF = "passwordCallbackRef";

    private WSHandlerConstants() {
    }
}
