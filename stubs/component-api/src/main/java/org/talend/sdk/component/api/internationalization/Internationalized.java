// Stand-in for the component framework's Internationalized: only the members the connectors call.
package org.talend.sdk.component.api.internationalization;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface Internationalized {
}
