// Stand-in for the component framework's FixedSchema: only the members the connectors call.
package org.talend.sdk.component.api.service.schema;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface FixedSchema {

    /** Name of the schema discovery action that gives the fixed schema. */
    String value() default "";

    /** Output branches the fixed schema applies to. */
    String[] flows() default {};

    /** Option paths whose change asks for the schema again. */
    String[] watch() default {};
}
