/*
 * Resolves message ids against a bundle loaded once at class initialisation and fills in
 * placeholders with MessageFormat.
 */
package org.talend.components.tckdsl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.components.tckdsl.Messages");

    private Messages() {

    }

    public static String getMessage(final String msgId, final Object... args) {
        try {
            String msg = MESSAGE_BUNDLE.getString(msgId);
            return MessageFormat.format(msg, args);
        } catch (MissingResourceException e) {

            // A missing key is returned wrapped in exclamation marks, e.g. id "x.y" gives "!x.y!",
            // instead of throwing.
            return '!' + msgId + '!';
        }
    }

}
