/*
 * Checks the catalog filter strings built from wildcard patterns in the OData V2 and V4 syntaxes,
 * and how several search criteria are joined into one filter.
 */
package org.talend.components.sap.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.talend.components.sap.dataset.ServiceSearchCriteria;

/** The catalog search filters: wildcards, quoting and the joining of the criteria. */
class SapOdataUIServiceTest {

    /**
     * One service instance serves every assertion, and the test sets up no other state around it.
     */
    private final SapOdataUIService service = new SapOdataUIService();

    @Test
    void filters() {
        // A pattern wrapped in stars gives a substring test: V2 puts the value first in
        // substringof, while V4 puts the field first in contains.
        assertEquals("substringof('sales',Description)", service.buildV2Filter("Description", "*sales*"));
        assertEquals("contains(Description,'sales')", service.buildV4Filter("Description", "*sales*"));
        assertEquals("startswith(ID,'Z')", service.buildV2Filter("ID", "Z*"));
        assertEquals("endswith(GroupId,'GRP')", service.buildV4Filter("GroupId", "*GRP"));
        // With no star, the value is compared with eq, and a single quote inside it is doubled, so
        // O'Neil becomes 'O''Neil'.
        assertEquals("Author eq 'O''Neil'", service.buildV2Filter("Author", "O'Neil"));
        // A pattern made only of stars, whether one or two, gives no filter at all (null).
        assertNull(service.buildV2Filter("ID", "*"));
        assertNull(service.buildV4Filter("ID", "**"));

        final ServiceSearchCriteria criteria = new ServiceSearchCriteria();
        criteria.setId("Z*");
        criteria.setVersion(2);
        // The id pattern Z* and version 2 are joined with " and ", and the version is written as a
        // bare number without quotes.
        assertEquals("startswith(ID,'Z') and TechnicalServiceVersion eq 2", service.buildServiceSearchFilter(criteria));
    }
}
