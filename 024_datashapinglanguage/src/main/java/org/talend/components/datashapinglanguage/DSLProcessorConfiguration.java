/*
 * Holds the processor's single required option: the script text, edited in a code widget. Its
 * default is a block comment that describes a sample customer record and an example query
 * selecting a name and a concatenated address.
 */
package org.talend.components.datashapinglanguage;

import java.io.Serializable;

import lombok.Data;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.configuration.constraint.Required;
import org.talend.sdk.component.api.configuration.ui.OptionsOrder;
import org.talend.sdk.component.api.configuration.ui.widget.Code;
import org.talend.sdk.component.api.meta.Documentation;

@Documentation("Data shaping Language processor configuration.")
@Data
@OptionsOrder("dslCode")
public class DSLProcessorConfiguration implements Serializable {

    private static final long serialVersionUID = 7725709124717493210L;

    /**
     * Built once when the class loads; each new configuration copies its text into dslCode through
     * the field initializer.
     */
    private static StringBuilder defaultDsl = new StringBuilder().append("/* Considering the following record:\n")
            .append(" * [{ \"customer\": [{\n").append(" *       \"id\": \"1\",\n").append(" *       \"name\": \"Tom\",\n")
            .append(" *       \"address\": { \"street\": \"201 Main St.\", \"city\": \"NYC\", \"zipcode\": \"00001\" },\n")
            .append(" *       \"rating\": 5\n").append(" *     }]}]\n")
            .append(" * For example, to select name and address concatenated with street and city from customer\n").append(" *\n")
            .append(" * FROM customer\n").append(" * SELECT {\n").append(" * name = name,\n")
            .append(" * address = concatWith(', ', address.street, address.city) }\n").append(" */\n");

    /**
     * Required, so a value must be present; the default comment text fills it until the user
     * replaces it.
     */
    @Option
    @Required
    @Code("dsl")
    @Documentation("The Data Shaping Language code.")
    private String dslCode = defaultDsl.toString();
}
