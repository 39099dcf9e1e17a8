// Stand-in for the studio's saved-job model: one parameter (name, value) of a node.
package org.talend.designer.core.model.utils.emf.talendfile;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ElementParameterType {

    private String name;

    private String value;
}
