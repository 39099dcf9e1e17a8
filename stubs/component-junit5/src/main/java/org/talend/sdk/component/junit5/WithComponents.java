// Stand-in for the component framework's JUnit 5 support: marks a test whose @Service fields get the services the
// host hands the components of the class path (the package named is where they live).
package org.talend.sdk.component.junit5;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(ComponentExtension.class)
public @interface WithComponents {

    /** The package of the components under test. */
    String value();
}
