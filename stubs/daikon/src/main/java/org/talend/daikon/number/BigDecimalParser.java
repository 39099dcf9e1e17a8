// Stand-in for the maker's utility BigDecimalParser: reads numbers written with US, European or Swiss
// separators ("1,234.5", "1.234,5", "1 234,5", "1'234.5") and scientific notation.
package org.talend.daikon.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class BigDecimalParser {

    public static final DecimalFormat US_DECIMAL_PATTERN = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));

    public static final DecimalFormat EU_DECIMAL_PATTERN = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.GERMANY));

    public static final DecimalFormat US_SCIENTIFIC_DECIMAL_PATTERN = new DecimalFormat("0.###E0", DecimalFormatSymbols.getInstance(Locale.US));

    private BigDecimalParser() {
    }

    /** Parses with the given separators; throws NumberFormatException when the text is no number. */
    public static BigDecimal toBigDecimal(final String from, final char decimalSeparator, final char groupingSeparator) {
        if (from == null || from.trim().isEmpty()) {
            throw new NumberFormatException("Empty number");
        }
        String text = from.trim().replace("\u00A0", "").replace(" ", "");
        if (text.startsWith("(") && text.endsWith(")")) {
            text = "-" + text.substring(1, text.length() - 1);
        }
        text = text.replace(String.valueOf(groupingSeparator), "").replace(decimalSeparator, '.');
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        return new BigDecimal(text);
    }

    /** Parses guessing the separators; throws NumberFormatException when the text is no number. */
    public static BigDecimal toBigDecimal(final String from) {
        if (from == null || from.trim().isEmpty()) {
            throw new NumberFormatException("Empty number");
        }
        final String text = from.trim().replace("\u00A0", "").replace(" ", "").replace("'", "");
        final int dot = text.lastIndexOf('.');
        final int comma = text.lastIndexOf(',');
        if (dot >= 0 && comma >= 0) {
            return dot > comma ? toBigDecimal(text, '.', ',') : toBigDecimal(text, ',', '.');
        }
        final int separator = Math.max(dot, comma);
        if (separator < 0) {
            return toBigDecimal(text, '.', ',');
        }
        final char sep = text.charAt(separator);
        final boolean grouping = text.indexOf(sep) != separator
                || (text.length() - separator - 1 == 3 && separator > 0 && sep == ',');
        return grouping ? toBigDecimal(text, sep == '.' ? ',' : '.', sep) : toBigDecimal(text, sep, sep == '.' ? ',' : '.');
    }
}
