/*
 * Checks that a match processor configuration has a non-empty uri, token, database name and
 * collection name, returning true when all four are set and otherwise reporting the missing names
 * together in one IllegalArgumentException.
 */
package org.talend.components.semanticmatch.utils;

import java.util.ArrayList;
import java.util.List;

import org.talend.components.semanticmatch.processor.MatchProcessorConfiguration;

public class ValidationUtils {

    private static final String COLLECTION_NAME = "collectionName";

    private ValidationUtils() {
        // Prevent instantiation of utility class
    }

    public static boolean checkConfigValid(MatchProcessorConfiguration configuration, boolean checkCollectionName) {
        // Names are added in field order, so the exception message lists them in that order.
        List<String> nullParams = new ArrayList<>();

        if (configuration.getUri() == null || configuration.getUri().isEmpty()) {
            nullParams.add("uri");
        }
        if (configuration.getToken() == null || configuration.getToken().isEmpty()) {
            nullParams.add("token");
        }
        if (configuration.getDatabaseName() == null || configuration.getDatabaseName().isEmpty()) {
            nullParams.add("databaseName");
        }
        if (configuration.getCollectionName() == null || configuration.getCollectionName().isEmpty()) {
            nullParams.add(COLLECTION_NAME);
        }

        if (!nullParams.isEmpty()) {
            // If checkCollectionName is false and collectionName is the only missing/null parameter, return false without throwing
            if (!checkCollectionName && nullParams.size() == 1 && nullParams.contains(COLLECTION_NAME)) {
                return false;
            }
            // For example, with uri and collectionName both empty and checkCollectionName false,
            // the list becomes [uri] and the message names only uri.
            if (!checkCollectionName) {
                // Remove collectionName from required fields if not checking it
                nullParams.remove(COLLECTION_NAME);
            }
            throw new IllegalArgumentException("The following required parameter(s) are missing or null: " + String.join(", ", nullParams));
        }
        // Reached only when all four fields are non-null and non-empty, whatever
        // checkCollectionName is.
        return true;
    }

}
