// Stand-in for the maker's Widget: how one property, nested group or form is shown (type, visible, read-only).
package org.talend.daikon.properties.presentation;

import org.talend.daikon.properties.Properties;
import org.talend.daikon.properties.property.Property;

/**
 * Unlike daikon's Widget, this stub keeps no row or column position. Every widget is held only in
 * the order it was added to its Form.
 */
public class Widget {

    public static final String DEFAULT_WIDGET_TYPE = "widget.type.default";

    public static final String TABLE_WIDGET_TYPE = "widget.type.table";

    public static final String DIRECTORY_WIDGET_TYPE = "widget.type.directory";

    private final Object content;

    private final String name;

    private String widgetType = DEFAULT_WIDGET_TYPE;

    private boolean hidden;

    private boolean readonly;

    public Widget(final Properties properties) {
        this.content = properties;
        this.name = properties.getName();
    }

    Widget(final Form form) {
        this.content = form;
        this.name = form.getProperties().getName();
    }

    private Widget(final Property<?> property) {
        this.content = property;
        this.name = property.getName();
    }

    public static Widget widget(final Property<?> property) {
        return new Widget(property);
    }

    public Widget setWidgetType(final String widgetType) {
        this.widgetType = widgetType;
        return this;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public String getName() {
        return name;
    }

    public Object getContent() {
        return content;
    }

    public Widget setVisible() {
        return setVisible(true);
    }

    public Widget setVisible(final boolean visible) {
        this.hidden = !visible;
        return this;
    }

    public Widget setHidden() {
        return setHidden(true);
    }

    public Widget setHidden(final boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isVisible() {
        return !hidden;
    }

    public Widget setReadonly(final boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }
}
