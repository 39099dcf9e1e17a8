/*
 * Declares localized messages for the rule components. Because the interface is marked
 * @Internationalized, the component framework supplies the implementation, and each method's
 * arguments fill its message template.
 */
package org.talend.components.dataqualityrule.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

@Internationalized
public interface DQRuleI18n extends Serializable {

    String ruleIsNotExist(String rulename,String ruleId);

    String noMappingVariable();

    String connectSuccess();

    String connectFailed();

    String canNotFindTheRule();

    String noNeed2Refresh();

    /**
     * DQRuleOutputBodyService passes "<empty>" here when the fact column is empty.
     */
    String mappingColNoExist(String inputColumn,String factColumn);

    String ruleRefreshFailed(String reason);

    String networkErrorOnFetchSemantic(String reason);

    String networkErrorOnFetchRule(String reason);

    String failToUploadJar(String artifactId, String reason);

    String failToGeneratePom(String artifactId);

    String urlMustBeHttps(String url);

    String urlIsLocalCase(String url);

}
