package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetOutputCsvConfigItem enum specifies various options for configuring the CSV output,
 * such as field delimiters, quote characters, and record delimiters.
 */
@Documentation("Enum representing CSV configuration options for output.")
public enum GetOutputCsvConfigItem {

    /**
     * The string values are camel-case labels without spaces, which differ from both the constant
     * names and the wording of GetCsvParameter, so the two enums cannot share string lookups.
     */
    @Documentation("Field delimiter.")
    FIELDDELIMITER("FieldDelimiter"),
    @Documentation("Quote fields.")
    QUOTEFIELDS("QuoteFields"),
    @Documentation("Quote character.")
    QUOTECHARACTER("QuoteCharacter"),
    @Documentation("Quote escape character.")
    QUOTEESCAPECHARACTER("QuoteEscapeCharacter"),
    @Documentation("Record delimiter.")
    RECORDDELIMITER("RecordDelimiter");

    /**
     * Set once per constant, so getValue() returns the camel-case label from that constant's
     * declaration.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetOutputCsvConfigItem(String value) {
        this.value = value;
    }

    /**
     * Getter method to retrieve the value of the enum.
     *
     * @return The string representation of the enum value.
     */
    public String getValue() {
        return value;
    }

}
