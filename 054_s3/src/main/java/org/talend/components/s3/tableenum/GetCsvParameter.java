package org.talend.components.s3.tableenum;

import org.talend.sdk.component.api.meta.Documentation;

/**
 * The GetCsvParameter enum specifies various CSV parameters,
 * such as quote characters, comment characters, and delimiters.
 */
@Documentation("Enum representing CSV configuration options.")
public enum GetCsvParameter {

    /**
     * The string values are readable labels with spaces, not identifiers, and they differ from the
     * constant names, so lookups by text must use getValue() rather than valueOf().
     */
    @Documentation("Allow Quoted Record Delimiter.")
    ALLOWQUOTEDRECORDDELIMITER("Allow Quoted Record Delimiter"),
    @Documentation("Comments Character.")
    COMMENTS("Comments Character"),
    @Documentation("Quote Character.")
    QUOTECHARACTER("Quote Character"),
    @Documentation("Quote Escape Character.")
    QUOTEESCAPECHARACTER("Quote Escape Character"),
    @Documentation("Record Delimiter Character.")
    RECORDDELIMITER("Record Delimiter Character");

    /**
     * Set once per constant, so getValue() returns the label given in that constant's declaration.
     */
    private final String value;

    /**
     * Constructor to initialize the enum value.
     *
     * @param value The string representation of the enum value.
     */
    GetCsvParameter(String value) {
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
