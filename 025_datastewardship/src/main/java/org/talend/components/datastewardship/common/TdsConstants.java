package org.talend.components.datastewardship.common;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared constants of the campaign components.
 */
public final class TdsConstants {

    /** Writes the task bodies sent to the server. */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Never instantiated; the single MAPPER is shared by every caller.
     */
    private TdsConstants() {
    }
}
