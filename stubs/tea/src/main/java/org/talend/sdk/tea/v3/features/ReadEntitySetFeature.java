// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.features;

import lombok.Value;

@Value
public class ReadEntitySetFeature {

    boolean skip;

    boolean limit;

    boolean ordering;

    boolean fieldSelection;

    FilterFeature filtering;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private boolean skip;

        private boolean limit;

        private boolean ordering;

        private boolean fieldSelection;

        private FilterFeature filtering;

        public Builder setSkipSupport() {
            skip = true;
            return this;
        }

        public Builder setLimitSupport() {
            limit = true;
            return this;
        }

        public Builder setOrderingSupport() {
            ordering = true;
            return this;
        }

        public Builder setFieldSelectionSupport() {
            fieldSelection = true;
            return this;
        }

        public Builder setFilteringSupport(final FilterFeature filtering) {
            this.filtering = filtering;
            return this;
        }

        public ReadEntitySetFeature build() {
            return new ReadEntitySetFeature(skip, limit, ordering, fieldSelection, filtering);
        }
    }
}
