/*
 * Supplies fixed names for the semantics file; the page and class names point to the same location
 * class, once as a path and once dotted.
 */
package org.talend.components.dataqualityrule.util;

public class SemanticController extends FileController {

    @Override
    public String getFileName() {
        return "semantics.json";
    }

    @Override
    public String getJarName() {
        // SemanticTempController appends Temp to this value.
        return "qliksemantics";
    }

    @Override
    public String getPageName() {
        return "org/talend/components/dataqualityrule/service/insert/QlikTalendSemanticsFileLocation";
    }

    @Override
    public String getClassName() {
        return "org.talend.components.dataqualityrule.service.insert.QlikTalendSemanticsFileLocation";
    }
}
