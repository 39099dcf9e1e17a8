// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.features;

import lombok.Value;

@Value
public class ReadEntityFeature {

    boolean fieldSelection;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private boolean fieldSelection;

        public Builder setFieldSelectionSupport() {
            fieldSelection = true;
            return this;
        }

        public ReadEntityFeature build() {
            return new ReadEntityFeature(fieldSelection);
        }
    }
}
