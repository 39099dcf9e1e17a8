package org.talend.components.lib;

/**
 * Text helpers of the connectors.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The regular expression of a file-name glob: {@code *} any run of characters, {@code ?} one character,
     * {@code [abc]} / {@code [a-z]} / {@code [!abc]} a character class; every other character stands for itself.
     */
    public static String globToRegex(final String glob) {
        final StringBuilder regex = new StringBuilder(glob.length() + 8);
        for (int i = 0; i < glob.length(); i++) {
            final char c = glob.charAt(i);
            // A class needs a ']' at least two places on, so "[]x]" takes the first ']' as a
            // member, and a '[' with no later ']' is escaped as a literal.
            final int close = c == '[' ? glob.indexOf(']', i + 2) : -1;
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else if (close > 0) {
                // Example: "d?.[lx]og" becomes "d.\.[lx]og". A leading '!' turns into the regex
                // negation '^'.
                String set = glob.substring(i + 1, close).replace("\\", "\\\\").replace("[", "\\[");
                if (set.startsWith("!")) {
                    set = '^' + set.substring(1);
                }
                regex.append('[').append(set).append(']');
                // Jumps to the ']' so the loop's i++ resumes after the class.
                i = close;
            } else if ("\\.^$+{}()|[]".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        return regex.toString();
    }
}
