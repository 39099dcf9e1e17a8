// Stand-in for the maker's HTTP connector: how an answer's body is read.
package org.talend.components.http.configuration;

public enum Format {
    /** Parsed as JSON; the selector picks the parts given out. */
    JSON,
    /** Given out as text in a "body" field. */
    RAW_TEXT
}
