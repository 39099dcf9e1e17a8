/*
 * Rewrites output settings saved before version 2 by copying the shared file name, file id and id
 * flag into keys specific to the stored action. The old keys stay in place, and the map passed in
 * is changed and returned.
 */
package org.talend.components.qlik.migration;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talend.components.qlik.output.OutputAction;
import org.talend.sdk.component.api.component.MigrationHandler;

@Slf4j
public class QlikOutputMigrationHandler implements MigrationHandler {
    @Override
    public Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData) {
        log.info("Starting Qlik Output component migration. Incoming version: {}.", incomingVersion);
        if (incomingVersion < 2) {
            // valueOf throws if the stored action is absent or is not a known constant, so data
            // older than version 2 must carry a valid action.
            OutputAction action = OutputAction.valueOf(incomingData.get("configuration.outputAction"));
            String fileName = incomingData.get("configuration.fileName");
            String fileId = incomingData.get("configuration.fileId");
            String specifyId = incomingData.get("configuration.specifyId");
            // The switch has no default, so any other action leaves the map unchanged. For
            // example, CREATE with fileName "sales" adds only configuration.fileNameCreate=sales,
            // and null values are never copied.
            switch (action) {
                case CREATE:
                    if (fileName != null) {
                        incomingData.put("configuration.fileNameCreate", fileName);
                    }
                    break;
                case OVERWRITE:
                    if (fileName != null) {
                        incomingData.put("configuration.fileNameOverwrite", fileName);
                    }
                    break;
                case DELETE:
                    if (fileName != null) {
                        incomingData.put("configuration.fileNameDelete", fileName);
                    }
                    if (specifyId != null) {
                        incomingData.put("configuration.specifyIdDelete", specifyId);
                    }
                    if (fileId != null) {
                        incomingData.put("configuration.fileIdDelete", fileId);
                    }
                    break;
            }
        }
        return incomingData;
    }
}
