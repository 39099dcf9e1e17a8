// Part of the Hyper engine stand-in: the one query form it runs, SELECT * | col, ... FROM [[db.]schema.]table
// (identifiers quoted with "..." and "" inside, or bare and folded to lower case; an optional ";").
package com.vallalor.hyperapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Query {

    private final List<String> columns; // null: every column

    private final TableName table;

    private Query(final List<String> columns, final TableName table) {
        this.columns = columns;
        this.table = table;
    }

    Result run(final Database database) {
        final Database.Table data = database.table(table);
        final List<TableDefinition.Column> all = data.definition.getColumns();
        final List<Integer> positions = new ArrayList<>();
        if (columns == null) {
            for (int i = 0; i < all.size(); i++) {
                positions.add(i);
            }
        } else {
            columns.forEach(c -> positions.add(data.definition.position(c)));
        }
        final List<ResultSchema.Column> schema = new ArrayList<>();
        positions.forEach(p -> schema.add(new ResultSchema.Column(all.get(p).getName(), all.get(p).getType())));
        final List<Object[]> rows = new ArrayList<>();
        for (final Object[] row : data.rows) {
            rows.add(positions.stream().map(p -> row[p]).toArray());
        }
        return new Result(new ResultSchema(schema), rows);
    }

    static Query parse(final String sql) {
        final List<String[]> tokens = tokenize(sql); // {kind, text}: kind "id" (identifier) or "sym"
        int i = 0;
        if (!keyword(tokens, i++, "select")) {
            throw unsupported(sql);
        }
        List<String> columns = new ArrayList<>();
        if (symbol(tokens, i, "*")) {
            columns = null;
            i++;
        } else {
            do {
                if (i >= tokens.size() || !"id".equals(tokens.get(i)[0])) {
                    throw unsupported(sql);
                }
                columns.add(tokens.get(i++)[1]);
            } while (symbol(tokens, i, ",") && i++ >= 0);
        }
        if (!keyword(tokens, i++, "from")) {
            throw unsupported(sql);
        }
        final List<String> parts = new ArrayList<>();
        do {
            if (i >= tokens.size() || !"id".equals(tokens.get(i)[0])) {
                throw unsupported(sql);
            }
            parts.add(tokens.get(i++)[1]);
        } while (symbol(tokens, i, ".") && i++ >= 0);
        if (symbol(tokens, i, ";")) {
            i++;
        }
        if (i != tokens.size() || parts.size() > 3) {
            throw unsupported(sql);
        }
        final String name = parts.get(parts.size() - 1);
        // With three parts, the first part (a database name) is dropped here, so the table is
        // looked up in whichever database run is given; Hyper resolves it in the named attached
        // database.
        return new Query(columns, parts.size() == 1 ? new TableName((SchemaName) null, name)
                : new TableName(parts.get(parts.size() - 2), name));
    }

    private static boolean keyword(final List<String[]> tokens, final int i, final String word) {
        return i < tokens.size() && "word".equals(tokens.get(i)[2]) && tokens.get(i)[1].equals(word);
    }

    private static boolean symbol(final List<String[]> tokens, final int i, final String symbol) {
        return i < tokens.size() && "sym".equals(tokens.get(i)[0]) && tokens.get(i)[1].equals(symbol);
    }

    /** Tokens {kind, text, "word" for a bare identifier | "quoted"}. */
    private static List<String[]> tokenize(final String sql) {
        final List<String[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < sql.length()) {
            final char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                final StringBuilder name = new StringBuilder();
                i++;
                while (true) {
                    if (i >= sql.length()) {
                        throw new HyperException("Unterminated quoted identifier in: " + sql);
                    }
                    if (sql.charAt(i) == '"') {
                        if (i + 1 < sql.length() && sql.charAt(i + 1) == '"') {
                            name.append('"');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    name.append(sql.charAt(i++));
                }
                tokens.add(new String[] { "id", name.toString(), "quoted" });
            } else if (Character.isLetter(c) || c == '_') {
                final int start = i;
                while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new String[] { "id", sql.substring(start, i).toLowerCase(Locale.ROOT), "word" });
            } else if ("*,.;".indexOf(c) >= 0) {
                tokens.add(new String[] { "sym", String.valueOf(c), "sym" });
                i++;
            } else {
                throw unsupported(sql);
            }
        }
        return tokens;
    }

    private static HyperException unsupported(final String sql) {
        return new HyperException("The Hyper stand-in runs only SELECT * | columns FROM table, not: " + sql);
    }
}
