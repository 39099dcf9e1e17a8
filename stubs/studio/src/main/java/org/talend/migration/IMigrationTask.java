// Stand-in for the studio's migration task type: the results a task reports.
package org.talend.migration;

public interface IMigrationTask {

    enum ExecutionResult {
        SUCCESS_NO_ALERT,
        NOTHING_TO_DO,
        FAILURE
    }
}
