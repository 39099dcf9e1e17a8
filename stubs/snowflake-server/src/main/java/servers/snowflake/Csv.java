// Part of the Snowflake stand-in (see SnowflakeDriver): CSV records of a staged file. An empty unquoted field is
// NULL; a quoted one (possibly empty) is its text, with doubled quotes read as one.
package servers.snowflake;

import java.util.ArrayList;
import java.util.List;

final class Csv {

    private Csv() {
    }

    static List<List<String>> parse(final String text, final char delimiter, final char quote) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == quote && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    field.append(quote);
                    i++;
                } else if (c == quote) {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (quote != 0 && c == quote && field.length() == 0) {
                quoted = true;
                wasQuoted = true;
            } else if (c == delimiter) {
                record.add(wasQuoted || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                wasQuoted = false;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(wasQuoted || field.length() > 0 ? field.toString() : null);
                records.add(record);
                record = new ArrayList<>();
                field.setLength(0);
                wasQuoted = false;
            } else {
                field.append(c);
            }
            i++;
        }
        if (field.length() > 0 || wasQuoted || !record.isEmpty()) {
            record.add(wasQuoted || field.length() > 0 ? field.toString() : null);
            records.add(record);
        }
        return records;
    }
}
