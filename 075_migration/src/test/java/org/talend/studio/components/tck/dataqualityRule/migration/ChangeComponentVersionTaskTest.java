/*
 * Runs the Studio migrations over a small job item and checks the result of
 * ChangeComponentVersionTask, which raises the VERSION parameter of DataQualityRulesQTC nodes from
 * 1 to 2.
 */
package org.talend.studio.components.tck.dataqualityRule.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.core.model.properties.Item;
import org.talend.migration.IMigrationTask.ExecutionResult;

import standin.studio.Studio;

class ChangeComponentVersionTaskTest {

    private static final String TASK = ChangeComponentVersionTask.class.getName();

    @TempDir
    Path dir;

    private Item item(final String nodes) throws Exception {
        // The nodes are wrapped in a process element and written to job.item, which
        // Studio.readItem loads. Each call overwrites the same file.
        return Studio.readItem(Files.writeString(dir.resolve("job.item"), "<process>" + nodes + "</process>"));
    }

    @Test
    void movesRuleNodesFromVersion1To2() throws Exception {
        final Item job = item("<node componentName=\"DataQualityRulesQTC\"><elementParameter name=\"VERSION\" value=\"1\"/></node>"
                + "<node componentName=\"tLogRow\"><elementParameter name=\"VERSION\" value=\"1\"/></node>");
        assertEquals(Map.of(TASK, ExecutionResult.SUCCESS_NO_ALERT), new Studio().migrate(job));
        // Only the rule node moves to version 2; the tLogRow node keeps 1.
        assertEquals("2", job.getProcess().getNode().get(0).getElementParameter().get(0).getValue());
        assertEquals("1", job.getProcess().getNode().get(1).getElementParameter().get(0).getValue());
        // already migrated: nothing to do; a node without a VERSION value: failure
        assertEquals(Map.of(TASK, ExecutionResult.NOTHING_TO_DO), new Studio().migrate(job));
        // The job was migrated above, so a second run finds nothing to do. A rule node whose
        // VERSION parameter has no value makes the task fail.
        assertEquals(Map.of(TASK, ExecutionResult.FAILURE), new Studio().migrate(
                item("<node componentName=\"DataQualityRulesQTC\"><elementParameter name=\"VERSION\"/></node>")));
    }
}
