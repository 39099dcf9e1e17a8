package org.talend.components.dsql4json.service;

import java.io.Serializable;

import org.talend.sdk.component.api.internationalization.Internationalized;

/** Texts of the 4Json processor's errors and warnings (Messages.properties beside this interface). */
@Internationalized
public interface Dsql4JsonMessages extends Serializable {

    /**
     * Each method name is the key of its text in Messages.properties, and the arguments fill its
     * placeholders in order.
     */
    String inputColumnNotFound(String column);

    String noScriptProvided();

    String outputTypeIncompatibleWithMultiColumns();

    String arrayOfRecordMultiColumnsError();

    String outputColumnNotFound(String column);

    String unsupportedType(String type, String column);
}
