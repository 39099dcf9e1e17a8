/*
 * Holds one Cypher statement as a configuration row. @Code marks the field for a Cypher code
 * editor, and Lombok's @Data supplies its accessors.
 */
package org.talend.components.neo4j.row;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@Documentation("One Cypher statement.")
public class Neo4jQueryTableRow implements Serializable {

    @Option
    @Code("cypher")
    @Documentation("Cypher statement.")
    private String query;
}
