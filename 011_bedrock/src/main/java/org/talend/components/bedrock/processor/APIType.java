/*
 * Two constants that name the request styles implemented by Converse and InvokeModel.
 */
package org.talend.components.bedrock.processor;

public enum APIType {
    CONVERSE,
    INVOKEMODEL
}
