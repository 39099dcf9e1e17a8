/*
 * Declares the components' localized messages. The Talend internationalization proxy implements
 * each method, filling parameters such as an error message into the bundle text.
 */
package org.talend.components.neo4j.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String couldNotInitSource(String message);

    String couldNotRunQuery(String message);

    String startedOutputInitialization();

    String couldNotInitOutput(String message);

    String outputComponentInitialized();

    String releasingOutput();

    String complexPropertiesNotSupported();

    String typeNotSupported(String type);

    String onlyArraysOfPrimitivesAreSupported();
}
