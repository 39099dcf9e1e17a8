// Stand-in for the maker's GlobalI18N: hands out the message provider.
package org.talend.daikon.i18n;

public final class GlobalI18N {

    private static final I18nMessageProvider PROVIDER = new I18nMessageProvider();

    private GlobalI18N() {
    }

    public static I18nMessageProvider getI18nMessageProvider() {
        return PROVIDER;
    }

    public static class I18nMessageProvider {

        public I18nMessages getI18nMessages(final Class<?> owner) {
            return new I18nMessages(owner);
        }
    }
}
