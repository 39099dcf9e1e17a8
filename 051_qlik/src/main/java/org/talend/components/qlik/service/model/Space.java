/*
 * Immutable value for a space: its id, its connection id, and whether it is the default space.
 */
package org.talend.components.qlik.service.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class Space {

    private final String id;

    private final String connectionId;

    private final boolean defaultSpace;

}
