/*
 * Declares the user-facing texts of the component, including progress, success and reject counts,
 * health-check results and connection errors. The framework supplies the implementation and looks
 * each text up by its method name.
 */
package org.talend.components.salesforce.service;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface Messages {

    String startMessage(String action, int index);

    /**
     * The singular form takes a record index and the plural form takes a count. Both get the
     * action word in its past form.
     */
    String successfulRecord(String pastForm, int index);

    String successfulRecords(String pastForm, int count);

    String rejectedRecord(String action, int index);

    String rejectedRecords(int count);

    String finishMessage();

    /**
     * The actionXxxPastForm texts provide the pastForm argument of the success messages above.
     */
    String actionInsertPastForm();

    String actionUpdatePastForm();

    String actionUpsertPastForm();

    String actionDeletePastForm();

    String healthCheckOk();

    String healthCheckFailed(String cause);

    String loginFailed(String cause);

    String describeFailed(String module, String cause);

    String noModuleInQuery(String soql);
}
