/*
 * Keeps every inherited name but the jar, which becomes qliksemanticsTemp; the file name stays
 * semantics.json.
 */
package org.talend.components.dataqualityrule.util;

public class SemanticTempController extends SemanticController {

    @Override
    public String getJarName() {
        return super.getJarName() + "Temp";
    }
}
