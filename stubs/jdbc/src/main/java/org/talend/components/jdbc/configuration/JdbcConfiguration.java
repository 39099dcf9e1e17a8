// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The known JDBC drivers. */
@Data
public class JdbcConfiguration implements Serializable {

    private List<Driver> drivers = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Driver implements Serializable {

        /** The database type it serves (JdbcConnection.dbType). */
        private String id;

        private String className;

        /** Maven coordinates of its jars (group:artifact:version); none when the driver is on the class path already. */
        private List<String> paths = new ArrayList<>();

        /** Data source properties always set for it. */
        private List<KeyVal> fixedParameters = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class KeyVal implements Serializable {

        private String key;

        private String value;
    }
}
