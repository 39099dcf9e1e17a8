// Stand-in for the maker's HTTP connector: a key/value pair (query parameter, output key/value pair), also an option.
package org.talend.components.http.configuration;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.talend.sdk.component.api.configuration.Option;
import org.talend.sdk.component.api.meta.Documentation;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class Param implements Serializable {

    @Option
    @Documentation("Key.")
    private String key;

    @Option
    @Documentation("Value.")
    private String value;
}
