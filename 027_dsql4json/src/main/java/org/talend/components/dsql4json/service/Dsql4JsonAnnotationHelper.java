package org.talend.components.dsql4json.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the input-info annotation at the top of a DSQL query, e.g.
 * {@code @InputInfo(name = 'in', sample = '/data/sample.json')}: it names the input the JSON is bound under.
 */
public class Dsql4JsonAnnotationHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_INPUT_NAME = "in";

    private static final Pattern INPUT_INFO = Pattern.compile("^@InputInfo\\b.*", Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is the opening quote, either ' or ". Group 2 is the text up to the same quote, with
     * backslash escapes allowed, so name = 'it\'s' gives it\'s.
     */
    private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*(['\"])((?:\\\\.|(?!\\1).)*)\\1");

    /** The input name of the query's input-info annotation, else "in". */
    public String getInputName(final String script) {
        if (script != null) {
            // Only the header is scanned: blank lines and lines starting with @. The first other
            // line ends the search.
            for (String line : script.split("\\R")) {
                final String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("@")) {
                    break;
                }
                final Matcher name = NAME.matcher(trimmed);
                // The first @InputInfo line with a name wins. Escapes are undone, so it\'s becomes
                // it's.
                if (INPUT_INFO.matcher(trimmed).matches() && name.find()) {
                    return name.group(2).replaceAll("\\\\(.)", "$1");
                }
            }
        }
        return DEFAULT_INPUT_NAME;
    }

    /** Removes the surrounding double quotes of a quoted query. */
    public static String unquoteDoubleQuotes(final String value) {
        // Length 2 or more, so a lone " is not taken as both the opening and the closing quote.
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** The query with an input-info annotation for the root name and sample file at its top (replacing any). */
    public String setInputInfoForQuery(final String rootName, final String sampleFile, final String query) throws IOException {
        final StringBuilder result = new StringBuilder("@InputInfo(name = '").append(escape(rootName)).append("', sample = '")
                .append(escape(sampleFile)).append("')");
        try (BufferedReader reader = new BufferedReader(new StringReader(query == null ? "" : query))) {
            boolean header = true;
            String line;
            while ((line = reader.readLine()) != null) {
                // Once a body line is seen the header never resumes, so @InputInfo lines later in
                // the query are kept. Only header ones are replaced.
                header = header && (line.isBlank() || line.trim().startsWith("@"));
                if (!header || !INPUT_INFO.matcher(line.trim()).matches()) {
                    result.append('\n').append(line);
                }
            }
        }
        return result.toString();
    }

    /**
     * The backslash is escaped first, so the backslashes added before quotes are not doubled. Null
     * becomes empty.
     */
    private static String escape(final String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
