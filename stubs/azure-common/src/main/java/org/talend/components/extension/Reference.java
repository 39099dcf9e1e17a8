// Stand-in for the maker's component extension library: only the members 033_ee calls.
package org.talend.components.extension;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/** An option filled from another configuration (a datastore of another family): which values go where. */
@Retention(RUNTIME)
@Target(FIELD)
public @interface Reference {

    /** The referenced configuration's id (its family, type and name, encoded). */
    String configurationId();

    Bindings[] bindings() default {};

    @Retention(RUNTIME)
    @Target({})
    @interface Bindings {

        String from();

        String to();
    }
}
