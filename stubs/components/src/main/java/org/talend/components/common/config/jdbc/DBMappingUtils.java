// Stand-in for the maker's DBMappingUtils (the member called here): reads the type mapping of a database from
// the class-path resource mapping_<dbms>.properties (Avro type name = database type); null if there is none.
package org.talend.components.common.config.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.talend.components.api.container.RuntimeContainer;

public final class DBMappingUtils {

    private DBMappingUtils() {
    }

    public static Dbms getMapping(final RuntimeContainer container, final String dbmsId) {
        try (InputStream in = DBMappingUtils.class.getClassLoader().getResourceAsStream("mapping_" + dbmsId + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(in);
            Dbms dbms = new Dbms(dbmsId);
            props.stringPropertyNames().forEach(k -> dbms.getTypeMapping().put(k, props.getProperty(k)));
            return dbms;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
