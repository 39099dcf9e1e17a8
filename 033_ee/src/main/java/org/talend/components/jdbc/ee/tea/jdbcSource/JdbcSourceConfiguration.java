/*
 * Serializable source settings bound through @Option, nesting one group that sets the connection
 * pool size and the fetch size; Lombok's @Data generates getters, setters, equals, hashCode and
 * toString.
 */
package org.talend.components.jdbc.ee.tea.jdbcSource;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("Jdbc source configuration.")
public class JdbcSourceConfiguration implements Serializable {

    /**
     * Has no initializer, so this stays null until the nested options are set.
     */
    @Option
    private Tea tea;

    @Data
    @Documentation("Configuration of the data-apis application.")
    public static class Tea implements Serializable {

        @Option
        @Documentation("Max size of the connections pool.")
        private Integer maxPoolSize = 5;

        @Option
        @Documentation("How many rows to read at a time from the database (0 means read all rows at once).")
        private Integer fetchSize = 1000;

    }
}
