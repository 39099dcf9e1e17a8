/*
 * Immutable record of a data file with its id, name and owner id.
 */
package org.talend.components.qlik.service.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DataFile {

    private final String id;

    private final String name;

    private final String ownerId;

}
