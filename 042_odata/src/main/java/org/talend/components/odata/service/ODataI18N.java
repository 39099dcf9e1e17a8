/*
 * Localized OData messages, where each method returns its text with the arguments filled in.
 */
package org.talend.components.odata.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface ODataI18N {

    String notExistingEntitySet(String entitySet);

    String noOutputBodyProvided();
}
