// Stand-in for the component framework's Values: only the members the connectors call.
package org.talend.sdk.component.api.service.completion;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a dynamic_values action. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Values {

    private Collection<Item> items;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {

        private String id;

        private String label;
    }
}
