/*
 * Names Hyper process parameters by key; LOG_CONFIG maps to log_config.
 */
package org.talend.components.tableau.hyper.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum HyperProcessParameter {

    LOG_CONFIG("log_config");

    private final String key;

}
