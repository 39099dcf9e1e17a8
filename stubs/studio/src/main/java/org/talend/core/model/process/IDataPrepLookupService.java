// Stand-in for the studio's service that lists the libraries a data-preparation connector needs. Implementations
// are registered in META-INF/services/org.talend.core.model.process.IDataPrepLookupService.
package org.talend.core.model.process;

import java.util.List;

import org.talend.core.model.general.ModuleNeeded;

public interface IDataPrepLookupService {

    List<ModuleNeeded> getLookupModuleNeeded(ModuleNeeded module);
}
