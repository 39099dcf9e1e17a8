// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3;

import java.util.UUID;

import org.talend.sdk.tea.v3.key.EntityKey;

import lombok.Builder;
import lombok.Value;

/** An entity: its name, the datastore it lives in, its fields and its key. Equal definitions are the same entity. */
@Value
@Builder
public class EntityDefinition {

    String name;

    UUID datastoreId;

    TeaSchema schema;

    EntityKey primaryKey;
}
