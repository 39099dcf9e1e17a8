// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.features;

import lombok.Value;

/** What a back end supports; a null feature is not supported. */
@Value
public class FeatureSupport {

    CountEntitiesFeature countEntities;

    ReadEntityFeature readEntity;

    ReadEntitySetFeature readEntitySet;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private CountEntitiesFeature countEntities;

        private ReadEntityFeature readEntity;

        private ReadEntitySetFeature readEntitySet;

        public Builder enableCountEntitiesFeature(final CountEntitiesFeature feature) {
            countEntities = feature;
            return this;
        }

        public Builder enableReadEntityFeature(final ReadEntityFeature feature) {
            readEntity = feature;
            return this;
        }

        public Builder enableReadEntitySetFeature(final ReadEntitySetFeature feature) {
            readEntitySet = feature;
            return this;
        }

        public FeatureSupport build() {
            return new FeatureSupport(countEntities, readEntity, readEntitySet);
        }
    }
}
