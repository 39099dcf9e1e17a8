// Stand-in for the studio's saved-job model: a node of a job, its component name and its parameters.
package org.talend.designer.core.model.utils.emf.talendfile;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class NodeType {

    private String componentName;

    private final List<ElementParameterType> elementParameter = new ArrayList<>();
}
