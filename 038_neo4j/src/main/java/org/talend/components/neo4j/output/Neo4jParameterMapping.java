/*
 * One row of the output's parametersMapping table, binding the value of the input column
 * columnName to the query parameter parameterName.
 */
package org.talend.components.neo4j.output;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("Maps an input column to a query parameter.")
public class Neo4jParameterMapping implements Serializable {

    @Option
    @Documentation("Input column name.")
    private String columnName;

    @Option
    @Documentation("Query parameter name.")
    private String parameterName;
}
