// Stand-in for the maker's entity API (tea v3): only the members 033_ee calls.
package org.talend.sdk.tea.v3.key;

import lombok.Value;

/** A key made of one field. */
@Value
public class SingleEntityKey implements EntityKey {

    String attribute;
}
