// Stand-in for the studio's base of job migration tasks. Migration modules register their tasks in
// META-INF/services/org.talend.core.model.migration.AbstractJobMigrationTask; the studio runs them in order.
package org.talend.core.model.migration;

import java.util.Date;

import org.talend.core.model.properties.Item;
import org.talend.designer.core.model.utils.emf.talendfile.ProcessType;
import org.talend.migration.IMigrationTask;

public abstract class AbstractJobMigrationTask {

    /** When the task was written: tasks run in this order. */
    public abstract Date getOrder();

    public abstract IMigrationTask.ExecutionResult execute(Item item);

    protected ProcessType getProcessType(final Item item) {
        return item.getProcess();
    }
}
