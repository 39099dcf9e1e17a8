/*
 * Resolves the extra dependencies a dataprep configuration needs at runtime. It builds a token
 * context from the configuration's data store. It returns an empty list when no preparation is
 * chosen, and otherwise asks the dataprep service to load the dependency references, logging each
 * one.
 */
package org.talend.components.dataprep.service;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talend.components.dataprep.processor.Configuration;
import org.talend.components.dataprep.security.TokenContext;
import org.talend.components.dataprep.service.security.TokenService;
import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.dependency.DynamicDependencies;

/**
 * dedicated service to handle the configuration dependencies actions.
 */
@Slf4j
@Service
public class DependencyService extends BaseService {

    /**
     * Action name that links the dynamic-dependencies method below to the framework; that method's
     * annotation uses this same value.
     */
    public static final String DEPENDENCY_ACTION = "dataprep-dependencies";

    @Service
    private TokenService tokenService;

    @Service
    private DataprepService dataprepService;

    @DynamicDependencies(DEPENDENCY_ACTION)
    public List<String> getDynamicDependencies(@Option("configuration") final Configuration config) {
        log.debug("[getDynamicDependencies] received payload: {}", config);

        // The token context is built before the preparation check, so it is created even when the
        // method then returns an empty list.
        TokenContext tokens = tokenService.newTokenContext(config.getDataStore());

        if (isPreparationIdNotDefined(config)) {
            log.debug("[getDynamicDependencies] preparation id is not defined, skipping action");
            return Collections.emptyList();
        }

        List<String> references = this.dataprepService.loadDependencies(config, tokens);
        references.forEach(ref -> log.debug("[getDynamicDependencies] resolved dependency: {}", ref));
        return references;
    }

    /**
     * The field that counts depends on the mode: with dynamic selection the dynamic preparation's
     * path is checked, otherwise the preparation identifier; StringUtils.isEmpty treats both null
     * and "" as not defined.
     */
    private boolean isPreparationIdNotDefined(final Configuration config) {
        if (config.isUseDynamicSelection()) {
            return StringUtils.isEmpty(config.getDynamicPreparation().getPath());
        } else {
            return StringUtils.isEmpty(config.getPreparationIdentifier());
        }
    }
}
