// Stand-in for the component framework's PartitionMapper: only the members the connectors call.
package org.talend.sdk.component.api.input;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target(TYPE)
public @interface PartitionMapper {

    String name() default "";
}
