// Stand-in for the maker's semantic library type DQCategory: one semantic category of a dictionary,
// either a list of values (DICT) or a regular expression (REGEX).
package org.talend.dataquality.semantic.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DQCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    private final String name;

    private final List<String> values;

    private final Set<String> normalizedValues;

    private final Pattern pattern;

    public DQCategory(final String id, final String name, final List<String> values, final String regex) {
        this.id = id;
        this.name = name;
        this.values = values;
        this.normalizedValues = values.stream().map(DQCategory::normalize).collect(Collectors.toSet());
        this.pattern = regex == null ? null : Pattern.compile(regex);
    }

    private String description;

    private CategoryType type;

    private List<DQCategory> children = List.of();

    /** A category described by its metadata only (its values or pattern live in an index or classifier). */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String id;

        private String name;

        private String description;

        private CategoryType type;

        private List<DQCategory> children = List.of();

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        public Builder type(final CategoryType type) {
            this.type = type;
            return this;
        }

        public Builder children(final List<DQCategory> children) {
            this.children = children;
            return this;
        }

        public DQCategory build() {
            final DQCategory category = new DQCategory(id, name, List.of(), null);
            category.description = description;
            category.type = type;
            category.children = children;
            return category;
        }
    }

    private static String normalize(final String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The values of a DICT category (empty for a REGEX one). */
    public List<String> getValues() {
        return values;
    }

    /** Whether the value belongs to the category: dictionary lookup (case-insensitive) or full regex match. */
    public boolean matches(final String value) {
        if (value == null) {
            return false;
        }
        return pattern != null ? pattern.matcher(value).matches() : normalizedValues.contains(normalize(value));
    }
}
