package org.talend.components.common.dq;

import lombok.Data;

/**
 * Which dictionary a snapshot is: tenant and version.
 */
@Data
public class DictionaryMetadata {

    private final String tenantId;

    private final Long version;
}
