// Stand-in for the maker's PropertiesImpl: a named group of Property fields and nested Properties fields.
// init() runs setupProperties, setupLayout and refreshLayout (nested groups first, so that an outer group can
// change what an inner one set up); postDeserialize migrations run the same way after stored values are loaded.
package org.talend.daikon.properties;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.daikon.properties.presentation.Form;
import org.talend.daikon.properties.property.Property;
import org.talend.daikon.serialize.PostDeserializeSetup;

public class PropertiesImpl implements Properties, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Map<String, Form> forms = new LinkedHashMap<>();

    public PropertiesImpl(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Form getForm(final String formName) {
        return forms.get(formName);
    }

    public List<Form> getForms() {
        return new ArrayList<>(forms.values());
    }

    /** Called by Form.create. */
    public void addForm(final Form form) {
        forms.put(form.getName(), form);
    }

    @Override
    public void setupProperties() {
        // no default values
    }

    @Override
    public void setupLayout() {
        // no forms
    }

    @Override
    public void refreshLayout(final Form form) {
        // nothing to refresh
    }

    /** Sets up values, then forms, then refreshes every form; nested groups first. */
    public <T extends PropertiesImpl> T init() {
        walk(PropertiesImpl::setupProperties);
        walk(PropertiesImpl::setupLayout);
        walk(p -> p.getForms().forEach(p::refreshLayout));
        @SuppressWarnings("unchecked")
        T self = (T) this;
        return self;
    }

    /**
     * Runs after stored values are loaded; version is the stored version of the settings. Returns whether a
     * migration changed a value.
     */
    public boolean postDeserialize(final int version, final PostDeserializeSetup setup, final boolean persistent) {
        return false;
    }

    private void walk(final java.util.function.Consumer<PropertiesImpl> action) {
        for (PropertiesImpl nested : getNestedProperties()) {
            nested.walk(action);
        }
        action.accept(this);
    }

    /** The nested groups of this one, in field order (superclass fields first). */
    public List<PropertiesImpl> getNestedProperties() {
        List<PropertiesImpl> result = new ArrayList<>();
        for (Field field : fields(getClass())) {
            Object value = read(field);
            if (value instanceof PropertiesImpl) {
                result.add((PropertiesImpl) value);
            }
        }
        return result;
    }

    /** The Property fields of this group, by name. */
    public Map<String, Property<?>> getOwnProperties() {
        Map<String, Property<?>> result = new LinkedHashMap<>();
        for (Field field : fields(getClass())) {
            Object value = read(field);
            if (value instanceof Property) {
                result.put(((Property<?>) value).getName(), (Property<?>) value);
            }
        }
        return result;
    }

    /** The nested group with this name (its field's name), or null. */
    public PropertiesImpl getNested(final String nestedName) {
        for (Field field : fields(getClass())) {
            Object value = read(field);
            if (value instanceof PropertiesImpl && field.getName().equals(nestedName)) {
                return (PropertiesImpl) value;
            }
        }
        return null;
    }

    private static List<Field> fields(final Class<?> type) {
        List<Field> result = new ArrayList<>();
        if (type != null && type != Object.class) {
            result.addAll(fields(type.getSuperclass()));
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    result.add(field);
                }
            }
        }
        return result;
    }

    private Object read(final Field field) {
        try {
            field.setAccessible(true);
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
