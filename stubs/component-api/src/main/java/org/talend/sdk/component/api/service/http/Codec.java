// Stand-in for the component framework's HTTP client annotation Codec: only the members the connectors call.
package org.talend.sdk.component.api.service.http;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Target({ TYPE, METHOD })
@Retention(RUNTIME)
public @interface Codec {

    Class<? extends Encoder>[] encoder() default {};
}
