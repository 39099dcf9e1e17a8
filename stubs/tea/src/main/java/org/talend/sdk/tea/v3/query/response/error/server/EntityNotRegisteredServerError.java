// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.query.response.error.server;

import org.talend.sdk.tea.v3.query.response.error.EntityApiError;

public class EntityNotRegisteredServerError extends EntityApiError {

    EntityNotRegisteredServerError() {
        super("ENTITY_NOT_REGISTERED", "Entity definition not registered", null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public EntityNotRegisteredServerError build() {
            return new EntityNotRegisteredServerError();
        }
    }
}
