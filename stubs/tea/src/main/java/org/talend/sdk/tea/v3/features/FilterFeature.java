// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.features;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Value;

/** The filter operators and value types a back end understands. */
@Value
public class FilterFeature {

    Set<Enum<?>> supportedFragments;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Set<Enum<?>> fragments = new LinkedHashSet<>();

        public Builder addSupportedFilterFragment(final Enum<?> fragment) {
            fragments.add(fragment);
            return this;
        }

        public FilterFeature build() {
            return new FilterFeature(Set.copyOf(fragments));
        }
    }
}
