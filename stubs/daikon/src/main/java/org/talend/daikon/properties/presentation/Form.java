// Stand-in for the maker's Form: a named layout of widgets (rows and columns) over one Properties group.
package org.talend.daikon.properties.presentation;

import java.util.ArrayList;
import java.util.List;

import org.talend.daikon.properties.Properties;
import org.talend.daikon.properties.PropertiesImpl;
import org.talend.daikon.properties.property.Property;

public class Form {

    public static final String MAIN = "Main";

    public static final String ADVANCED = "Advanced";

    public static final String REFERENCE = "Reference";

    private final Properties properties;

    private final String name;

    private final List<Widget> widgets = new ArrayList<>();

    public Form(final Properties properties, final String name) {
        this.properties = properties;
        this.name = name;
        if (properties instanceof PropertiesImpl) {
            ((PropertiesImpl) properties).addForm(this);
        }
    }

    public static Form create(final Properties properties, final String name) {
        return new Form(properties, name);
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }

    public Form addRow(final Property<?> property) {
        return addRow(Widget.widget(property));
    }

    public Form addRow(final Form form) {
        return addRow(new Widget(form));
    }

    public Form addRow(final Widget widget) {
        widgets.add(widget);
        return this;
    }

    /**
     * Appends the widget below the last one, just as addRow does. This stub keeps no rows or
     * columns, whereas daikon's Form places a column on the row of the last widget added.
     */
    public Form addColumn(final Property<?> property) {
        return addRow(Widget.widget(property));
    }

    public Form addColumn(final Widget widget) {
        return addRow(widget);
    }

    public Widget getWidget(final Property<?> property) {
        return getWidget(property.getName());
    }

    public Widget getWidget(final String widgetName) {
        for (Widget widget : widgets) {
            if (widget.getName().equals(widgetName)) {
                return widget;
            }
        }
        return null;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }
}
