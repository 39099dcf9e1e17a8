// Stand-in for the maker's I18nMessages: texts from the messages.properties beside a class, formatted with
// MessageFormat; a missing key gives the key itself.
package org.talend.daikon.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nMessages {

    private final ResourceBundle bundle;

    public I18nMessages(final Class<?> owner) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle(owner.getPackage().getName() + ".messages", Locale.ROOT,
                    owner.getClassLoader());
        } catch (MissingResourceException e) {
            found = null;
        }
        this.bundle = found;
    }

    public String getMessage(final String key, final Object... arguments) {
        if (bundle == null || !bundle.containsKey(key)) {
            return key;
        }
        return MessageFormat.format(bundle.getString(key), arguments);
    }
}
