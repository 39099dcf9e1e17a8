// Stand-in for the maker's HTTP client library: replaces placeholders such as {.input.name} in a text with the values
// a dictionary gives for their key (".name"). A placeholder the dictionary has no value for stays as it is.
package org.talend.components.common.httpclient.api.substitutor;

import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class Substitutor {

    private final PlaceholderConfiguration configuration;

    private final UnaryOperator<String> dictionary;

    public String replace(final String text) {
        if (text == null) {
            return null;
        }
        final String start = configuration.getOpener() + configuration.getPrefix();
        final StringBuilder out = new StringBuilder();
        int from = 0;
        int at;
        while ((at = text.indexOf(start, from)) >= 0) {
            final int keyStart = at + start.length();
            final int end = text.indexOf(configuration.getCloser(), keyStart);
            if (end < 0) {
                break;
            }
            final String key = text.substring(keyStart, end);
            // the prefix must end there: {.inputs.x} is not an {.input...} placeholder
            final String value = key.isEmpty() || key.startsWith(".") || key.startsWith("[") ? dictionary.apply(key) : null;
            final int next = end + configuration.getCloser().length();
            out.append(text, from, at).append(value == null ? text.substring(at, next) : value);
            from = next;
        }
        return out.append(text.substring(from)).toString();
    }

    @Getter
    @AllArgsConstructor
    public static class PlaceholderConfiguration {

        private final String opener;

        private final String closer;

        private final String prefix;
    }
}
