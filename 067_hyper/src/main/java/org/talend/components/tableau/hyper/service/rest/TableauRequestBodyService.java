/*
 * Hands out TableauRequestBody instances wired with the injected Jsonb and I18n, each with its own
 * freshly generated random boundary string.
 */
package org.talend.components.tableau.hyper.service.rest;

import javax.json.bind.Jsonb;

import org.apache.commons.lang3.RandomStringUtils;
import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Helper service for building multipart/mixed request bodies.
 */
@Service
public class TableauRequestBodyService extends BaseService {

    private static final long serialVersionUID = -4699147484639084151L;

    /**
     * The boundary alphabet holds hyphen, underscore, digits and ASCII letters.
     */
    private static final String BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Service
    private transient Jsonb jsonb;

    @Service
    private I18n i18n;

    public TableauRequestBody makeTableauRequestBody() {
        return new TableauRequestBody(i18n, jsonb, generateBoundary());
    }

    private static String generateBoundary() {
        // floor(random*11) lies in 0..10, so the length is 30..40. For example, 0.57*11 = 6.27
        // floors to 6, giving a 36-character boundary.
        return RandomStringUtils
                .random((int) Math.floor(Math.random() * 11) + 30,
                        BOUNDARY_CHARS);
    }
}
