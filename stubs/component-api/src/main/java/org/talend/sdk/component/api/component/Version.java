// Stand-in for the component framework's Version: only the members the connectors call.
package org.talend.sdk.component.api.component;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface Version {

    int value() default 1;

    /** Handler that upgrades configurations saved under an older version. */
    Class<? extends MigrationHandler> migrationHandler() default MigrationHandler.class;
}
