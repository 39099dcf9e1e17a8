/*
 * Localized text lookups for the semantic match component: a dimension label used in suggestions
 * and several parameterized error messages.
 */
package org.talend.components.semanticmatch.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface SemanticMatchI18n extends Serializable {

    String dimensionLabel();

    String errorCollectionNameNotConfigured();

    String errorUnsupportedFilterAction(String action);

    String errorMilvusSearchFailed(String reason);

    String errorMinScoreOutOfRange(double val);
}
