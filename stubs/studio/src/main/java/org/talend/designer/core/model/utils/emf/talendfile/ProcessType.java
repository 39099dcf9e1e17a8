// Stand-in for the studio's saved-job model: a job, its nodes.
package org.talend.designer.core.model.utils.emf.talendfile;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ProcessType {

    private final List<NodeType> node = new ArrayList<>();
}
