// Stand-in for the maker's HTTP connector: its messages (texts in Messages.properties beside this interface).
package org.talend.components.http.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface I18n {

    String responseStatusIsNotOK(String status);

    String notAllowedToExecCallForDiscoverSchema();
}
