/*
 * A single-method contract: send input text to the model and return the reply as text.
 */
package org.talend.components.bedrock.processor;

public interface ApiUtil {

    String doApiRequest(String inputText);
}
