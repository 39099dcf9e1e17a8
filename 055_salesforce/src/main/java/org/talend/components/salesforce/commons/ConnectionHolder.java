package org.talend.components.salesforce.commons;

import com.sforce.soap.partner.PartnerConnection;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A signed-in partner API connection, as the output and the actions use it.
 */
@Getter
@RequiredArgsConstructor
public class ConnectionHolder {

    /**
     * Set once at construction and never replaced by the holder.
     */
    private final PartnerConnection connection;
}
