/*
 * Supplies fixed names for the rules file: rules.json, the jar qlikrules, and one location class
 * given as a slash-separated path and as a dotted class name.
 */
package org.talend.components.dataqualityrule.util;

public class RuleController extends FileController {

    @Override
    public String getFileName() {
        return "rules.json";
    }

    @Override
    public String getJarName() {
        return "qlikrules";
    }

    @Override
    public String getPageName() {
        return "org/talend/components/dataqualityrule/service/insert/QlikTalendRulesFileLocation";
    }

    @Override
    public String getClassName() {
        return "org.talend.components.dataqualityrule.service.insert.QlikTalendRulesFileLocation";
    }
}
