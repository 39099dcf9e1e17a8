// Stand-in for the component framework's MigrationHandler: only the members the connectors call.
package org.talend.sdk.component.api.component;

import java.util.Map;

/** Upgrades a flat configuration (option path to value) saved under an older version. */
public interface MigrationHandler {

    Map<String, String> migrate(int incomingVersion, Map<String, String> incomingData);
}
