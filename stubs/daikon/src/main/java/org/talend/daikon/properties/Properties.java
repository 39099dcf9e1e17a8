// Stand-in for the maker's settings model of the older component framework: a named group of properties
// with forms; see PropertiesImpl.
package org.talend.daikon.properties;

import org.talend.daikon.properties.presentation.Form;

public interface Properties {

    String getName();

    Form getForm(String formName);

    void setupProperties();

    void setupLayout();

    void refreshLayout(Form form);
}
