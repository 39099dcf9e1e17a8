// Stand-in for the component framework's ActiveIfs: only the members the connectors call.
package org.talend.sdk.component.api.configuration.condition;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

@Retention(RUNTIME)
@Target({ FIELD, PARAMETER, TYPE })
public @interface ActiveIfs {

    ActiveIf[] value();

    Operator operator() default Operator.AND;

    enum Operator {
        AND,
        OR
    }
}
