/*
 * Turns records into new API objects of the dataset's object type for output. toApiObject creates
 * the type by name, then calls setPath for each non-null column value, with either the column name
 * or the configured element path. setPath walks the path over fields by reflection, creates
 * missing lists and nested objects, and stores the value after convert has changed it to the
 * target field's or list item's type. Failures of lookup, creation or conversion surface as a
 * ComponentException with a localized message.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.talend.components.salesforce.marketing.generated.APIObject;
import org.talend.components.salesforce.marketing.output.SFMSoapOutputConfiguration;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

/**
 * Builds the API objects an output sends from its records. Each configured element (a path of field names as the
 * GET_OBJECT_ELEMENTS suggestions give it, e.g. "/attributes[0]/name") gets the value of its column; with no element
 * configured, each column fills the object's field of the same name (case ignored). Missing parts of a path are
 * created; values are converted to the field's type.
 */
@Service
public class SoapApiObjectService extends BaseService {

    /**
     * One path segment: a field name, optionally followed by a numeric index; "attributes[0]"
     * gives group 1 "attributes" and group 2 "0", while "name" leaves group 2 null.
     */
    private static final Pattern SEGMENT = Pattern.compile("([^\\[\\]]+)(?:\\[(\\d+)])?");

    @Service
    private SoapReflectionService reflectionService;

    @Service
    private I18n i18n;

    public List<APIObject> toApiObjects(final SFMSoapOutputConfiguration configuration, final List<Record> records) {
        return records.stream().map(it -> toApiObject(configuration, it)).collect(Collectors.toList());
    }

    public APIObject toApiObject(final SFMSoapOutputConfiguration configuration, final Record record) {
        final String objectType = configuration.getDataset().getObjectType();
        final Class<?> type = reflectionService.forName(objectType);
        // Guards the cast below: a type outside APIObject is rejected before anything is created.
        if (!APIObject.class.isAssignableFrom(type)) {
            throw new ComponentException(i18n.errObjectTypeNotExist(objectType));
        }
        final APIObject object = (APIObject) newInstance(type);
        final List<SFMSoapOutputConfiguration.SoapElement> elements = configuration.getSoapElements();
        // With no configured elements the record's schema drives the mapping, so every column with
        // a value must match a field name (case ignored) or setPath throws.
        if (elements == null || elements.isEmpty()) {
            for (final Schema.Entry entry : record.getSchema().getEntries()) {
                final Object value = record.get(Object.class, entry.getName());
                if (value != null) {
                    setPath(object, entry.getName(), value, objectType);
                }
            }
        } else {
            // Only the listed columns are read; other columns of the record are ignored.
            for (final SFMSoapOutputConfiguration.SoapElement element : elements) {
                final Object value = record.get(Object.class, element.getColumn());
                if (value != null) {
                    setPath(object, element.getElement(), value, objectType);
                }
            }
        }
        return object;
    }

    private void setPath(final Object root, final String path, final Object value, final String objectType) {
        // Drops one leading separator so that a path like "/attributes[0]/name" yields no empty
        // first segment.
        final String[] segments = path.replaceFirst("^" + SoapReflectionService.ELEMENT_SEPARATOR, "")
                .split(SoapReflectionService.ELEMENT_SEPARATOR);
        Object current = root;
        for (int i = 0; i < segments.length; i++) {
            final Matcher matcher = SEGMENT.matcher(segments[i]);
            // A segment that doesn't match the pattern, or names no field, fails the whole path
            // with the element-not-exist error.
            final Field field = matcher.matches() ? findField(current.getClass(), matcher.group(1)) : null;
            if (field == null) {
                throw new ComponentException(i18n.errElementNotExist(path, objectType));
            }
            final boolean last = i == segments.length - 1;
            Object held = get(field, current);
            // An indexed segment on a null field gets a fresh ArrayList only if the field's
            // declared type accepts one; otherwise held stays null and the segment is handled as a
            // plain field.
            if (matcher.group(2) != null && held == null && field.getType().isAssignableFrom(ArrayList.class)) {
                held = new ArrayList<>();
                set(field, current, held);
            }
            if (matcher.group(2) != null && held instanceof List) {
                @SuppressWarnings("unchecked")
                final List<Object> list = (List<Object>) held;
                // The item type comes from the field's generic declaration (List<X> gives X), so
                // an indexed field must be declared with a type argument.
                final Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                final int index = Integer.parseInt(matcher.group(2));
                // Pads the list up to the index, e.g. index 2 on an empty list adds three entries.
                // On an intermediate segment the new slots are fresh items that later paths can
                // descend into; on the last segment they are nulls.
                while (list.size() <= index) {
                    list.add(last ? null : newInstance(itemType));
                }
                if (last) {
                    // Overwrites the padded slot, so writing the same index twice keeps the last
                    // value.
                    list.set(index, convert(value, itemType));
                }
                current = list.get(index);
            } else if (last) {
                set(field, current, convert(value, field.getType()));
            } else {
                // Reuses an existing child, so several paths under one prefix fill the same nested
                // object.
                Object child = held;
                if (child == null) {
                    child = newInstance(field.getType());
                    set(field, current, child);
                }
                current = child;
            }
        }
    }

    /**
     * Searches the class and then its superclasses, nearest first, skipping static fields; the
     * first case-insensitive name match wins.
     */
    private static Field findField(final Class<?> type, final String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    private Object convert(final Object value, final Class<?> type) {
        // A value already of the target type passes through unchanged, including a boxed value for
        // a wrapper type.
        if (type.isInstance(value)) {
            return value;
        }
        // The trimmed text is used for parsing and for error messages; a String target keeps the
        // untrimmed value.
        final String text = String.valueOf(value).trim();
        try {
            if (String.class.equals(type)) {
                return String.valueOf(value);
            }
            // Numbers convert through the Number methods (a double 2.9 gives 2); text must parse
            // whole, so "2.9" fails here.
            if (Integer.class.equals(type) || int.class.equals(type)) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            }
            if (Long.class.equals(type) || long.class.equals(type)) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            }
            if (Double.class.equals(type) || double.class.equals(type)) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            }
            // Only true or false, in any case, count as booleans; other text falls through to the
            // cannot-convert error instead of becoming false.
            if ((Boolean.class.equals(type) || boolean.class.equals(type)) && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
                return Boolean.valueOf(text);
            }
            // Accepts a ZonedDateTime, a Date, or lexical XML date text; a Date is read in the
            // default time zone of a new GregorianCalendar.
            if (XMLGregorianCalendar.class.equals(type)) {
                final DatatypeFactory factory = DatatypeFactory.newInstance();
                if (value instanceof ZonedDateTime) {
                    return factory.newXMLGregorianCalendar(GregorianCalendar.from((ZonedDateTime) value));
                }
                if (value instanceof Date) {
                    final GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime((Date) value);
                    return factory.newXMLGregorianCalendar(calendar);
                }
                return factory.newXMLGregorianCalendar(text);
            }
            // An enum constant matches by name ignoring case, or by its wire value exactly; with
            // no match the code falls through to the error below.
            if (type.isEnum()) {
                for (final Object constant : type.getEnumConstants()) {
                    final Enum<?> item = (Enum<?>) constant;
                    if (text.equalsIgnoreCase(item.name()) || text.equals(SoapReflectionService.valueEnum(item))) {
                        return item;
                    }
                }
            }
        } catch (final IllegalArgumentException | DatatypeConfigurationException e) {
            throw new ComponentException(i18n.errCantConvert(text, type.getSimpleName()), e);
        }
        throw new ComponentException(i18n.errCantConvert(text, type.getSimpleName()));
    }

    /**
     * Needs a no-argument constructor; reflective failures are wrapped with the class name.
     */
    private static Object newInstance(final Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException e) {
            throw new ComponentException("Can't create " + type.getName(), e);
        }
    }

    private static Object get(final Field field, final Object target) {
        try {
            // Opens private fields before reading them; set does the same before writing.
            field.setAccessible(true);
            return field.get(target);
        } catch (final IllegalAccessException e) {
            throw new ComponentException(e.getMessage(), e);
        }
    }

    private static void set(final Field field, final Object target, final Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (final IllegalAccessException e) {
            throw new ComponentException(e.getMessage(), e);
        }
    }
}
