/*
 * A stored version pairs an identifier with attributes (name, creation date, author), and ORDER
 * sorts versions newest first. Versions with the same creation date fall back to ascending
 * identifier order. Equality and hashing cover every field, and Attributes also builds the label
 * shown in suggestions.
 */
package org.talend.components.dataprep.service.versions;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A stored version of a preparation; versions sort newest first.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Reverse order on the creation date puts the newest first. For example, a version from Monday
     * sorts before one from Sunday, and two versions created at the same instant sort as "v-1"
     * before "v-2". Both the dates and the identifiers must be non-null for the comparison to
     * work.
     */
    private static final Comparator<Version> ORDER = Comparator
            .comparing((Version v) -> v.getAttributes().getCreationDate(), Comparator.reverseOrder())
            .thenComparing(Version::getIdentifier);

    private final Attributes attributes;

    private final String identifier;

    @Override
    public int compareTo(final Version other) {
        return ORDER.compare(this, other);
    }

    @Getter
    @EqualsAndHashCode
    @RequiredArgsConstructor
    public static class Attributes implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * A localized SHORT style built without an explicit locale uses the JVM's default locale,
         * so the date part of the label differs between machines.
         */
        private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

        private final String name;

        private final LocalDateTime creationDate;

        private final String author;

        /**
         * Label of the version in suggestions, e.g. "v1 (Ann, 1/2/24, 10:00 AM)".
         */
        public String getView() {
            // String.format prints a null name or author as "null". The creation date goes through
            // the formatter and must be non-null.
            return String.format("%s (%s, %s)", name, author, FORMATTER.format(creationDate));
        }
    }
}
