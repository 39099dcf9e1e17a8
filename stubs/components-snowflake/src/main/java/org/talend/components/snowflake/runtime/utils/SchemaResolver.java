// Stand-in for the maker's SchemaResolver: gives the schema to use at run time.
package org.talend.components.snowflake.runtime.utils;

import java.io.IOException;

import org.apache.avro.Schema;

public interface SchemaResolver {

    Schema getSchema() throws IOException;
}
