// Stand-in for the component framework's Emitter: only the members the connectors call.
package org.talend.sdk.component.api.input;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ TYPE, METHOD })
public @interface Emitter {

    String name() default "";

    boolean optionalRow() default false;
}
