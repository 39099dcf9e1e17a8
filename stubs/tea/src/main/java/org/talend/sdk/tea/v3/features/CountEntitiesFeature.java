// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.features;

import lombok.Value;

@Value
public class CountEntitiesFeature {

    FilterFeature filtering;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private FilterFeature filtering;

        public Builder setFilteringSupport(final FilterFeature filtering) {
            this.filtering = filtering;
            return this;
        }

        public CountEntitiesFeature build() {
            return new CountEntitiesFeature(filtering);
        }
    }
}
