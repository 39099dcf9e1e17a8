// Stand-in for the maker's HTTP connector: the base class of the connectors' UI action services.
package org.talend.components.http.service;

import java.io.Serializable;

public class UIService implements Serializable {
}
