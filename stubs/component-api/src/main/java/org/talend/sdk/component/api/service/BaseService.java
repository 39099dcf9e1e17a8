// Stand-in for the component framework's BaseService: only the members the connectors call.
package org.talend.sdk.component.api.service;

import java.io.Serializable;

/** Base class of service classes. */
public abstract class BaseService implements Serializable {
}
