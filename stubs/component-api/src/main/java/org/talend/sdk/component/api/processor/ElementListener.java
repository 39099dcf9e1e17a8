// Stand-in for the component framework's ElementListener: only the members the connectors call.
package org.talend.sdk.component.api.processor;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(METHOD)
public @interface ElementListener {
}
