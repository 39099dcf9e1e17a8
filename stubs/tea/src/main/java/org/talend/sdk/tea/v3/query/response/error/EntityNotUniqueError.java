// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error;

public class EntityNotUniqueError extends EntityApiError {

    EntityNotUniqueError() {
        super("NOT_UNIQUE", "More than one entity has this key", null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public EntityNotUniqueError build() {
            return new EntityNotUniqueError();
        }
    }
}
