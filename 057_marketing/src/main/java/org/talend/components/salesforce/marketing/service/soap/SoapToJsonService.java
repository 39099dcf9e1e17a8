/*
 * Serializes an object graph of SOAP-generated classes into a JSON string by reflection. toJson
 * opens a generator on a StringWriter, and visitJson walks the value recursively. SOAP classes
 * become objects built from their getters in property-name order, lists become arrays, and enums
 * become strings via SoapReflectionService. Integer, Long, Boolean and String values are written
 * as scalars, and calendars as UTC text. Null values and empty lists write nothing, so those
 * properties are left out rather than written as null. Unsupported types are logged as errors and
 * skipped.
 */
package org.talend.components.salesforce.marketing.service.soap;

import io.vavr.Tuple2;

import jakarta.xml.bind.JAXBElement;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.bind.Jsonb;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
public class SoapToJsonService extends BaseService {

    @Service
    private Jsonb jsonb;

    @Service
    private JsonGeneratorFactory jsonGeneratorFactory;

    @Service
    private I18n i18n;

    @SneakyThrows
    public String toJson(final Object object) {
        final StringWriter string = new StringWriter();
        // Try-with-resources closes the generator before the writer is read, so all output has
        // been written when the string is taken.
        try (final JsonGenerator generator = jsonGeneratorFactory.createGenerator(string)) {
            // The root value has no name, so it is written as a bare top-level value.
            visitJson(generator, null, object);
            generator.flush();
        }
        return string.toString();
    }

    /**
     * A null name means the value is an array element or the root; otherwise it is written as a
     * member of the enclosing object.
     */
    private void visitJson(final JsonGenerator generator, final String name, final Object object)
            throws IllegalAccessException, InvocationTargetException {
        if (object == null) {
            return;
        }

        final Class<?> aClass = object.getClass();

        // The enum check comes first, so enums always go to handleEnum even if isSoapClass accepts
        // them.
        if (!aClass.isEnum() && SoapReflectionService.isSoapClass(aClass)) {
            handleComplexObject(generator, name, object, aClass);

        } else if (aClass.isEnum()) {
            handleEnum(generator, name, (Enum<?>) object);

        } else if (Boolean.class.equals(aClass)) {
            handleBoolean(generator, name, (Boolean) object);

        } else if (Integer.class.equals(aClass)) {
            handleInteger(generator, name, (Integer) object);

        } else if (Long.class.equals(aClass)) {
            handleLong(generator, name, (Long) object);

        } else if (String.class.equals(aClass)) {
            handleString(generator, name, (String) object);

        } else if (XMLGregorianCalendar.class.isAssignableFrom(aClass)) {
            final XMLGregorianCalendar calendar = ((XMLGregorianCalendar) object).normalize();
            calendar.setTimezone(0);
            // A normalized copy is shifted to UTC, so the caller's object is untouched, the
            // instant is kept, and the text ends in Z.
            handleString(generator, name, String.valueOf(calendar));

        } else if (List.class.isAssignableFrom(aClass)) {
            handleList(generator, name, (List<?>) object);
        } else {
            // An unsupported value is only logged; its property is simply absent from the JSON.
            log.error(i18n.cantCovertToJson(aClass.getName()));
        }
    }

    /**
     * An empty list writes nothing, not even []. Elements are written unnamed, and null elements
     * add nothing to the array.
     */
    private void handleList(final JsonGenerator generator, final String name, final List<?> object)
            throws IllegalAccessException,
            InvocationTargetException {
        if (!object.isEmpty()) {
            if (name != null) {
                generator.writeStartArray(name);
            } else {
                generator.writeStartArray();
            }
            for (final Object o : object) {
                visitJson(generator, null, o);
            }
            generator.writeEnd();
        }
    }

    /**
     * As in the other scalar helpers, a name writes an object member, while no name writes an
     * array element or the root value.
     */
    private static void handleString(final JsonGenerator generator, final String name, final String object) {
        if (name != null) {
            generator.write(name, object);
        } else {
            generator.write(object);
        }
    }

    private static void handleLong(final JsonGenerator generator, final String name, final Long object) {
        if (name != null) {
            generator.write(name, object);
        } else {
            generator.write(object);
        }
    }

    private static void handleInteger(final JsonGenerator generator, final String name, final Integer object) {
        if (name != null) {
            generator.write(name, object);
        } else {
            generator.write(object);
        }
    }

    private static void handleBoolean(final JsonGenerator generator, final String name, final Boolean object) {
        if (name != null) {
            generator.write(name, object);
        } else {
            generator.write(object);
        }
    }

    /**
     * Enums are written as whatever string SoapReflectionService.valueEnum returns, not as
     * Enum.name().
     */
    private static void handleEnum(final JsonGenerator generator, final String name, final Enum<?> object) {
        handleString(generator, name, SoapReflectionService.valueEnum(object));
    }

    private void handleComplexObject(final JsonGenerator generator, final String name, final Object object,
            final Class<?> aClass) throws IllegalAccessException, InvocationTargetException {
        if (name != null) {
            generator.writeStartObject(name);
        } else {
            generator.writeStartObject();
        }

        // getMethods includes inherited public methods, and their order is not fixed, so the
        // getters are sorted by property name to make field order stable. For example, getStatus
        // and getID sort as "ID" then "Status" under String ordering.
        final List<Method> sortedMethods = Stream.of(aClass.getMethods())
                .map(it -> new Tuple2<>(it, getName(it)))
                .filter(it -> it._2() != null)
                .sorted(Comparator.comparing(Tuple2::_2))
                .map(Tuple2::_1)
                .collect(Collectors.toList());

        for (final Method method : sortedMethods) {
            final String propertyName = getName(method);
            // The declaring-class check drops Object.getClass, whose derived name "Class" would
            // otherwise be serialized.
            if (propertyName != null && !Object.class.equals(method.getDeclaringClass())) {
                if (!method.getDeclaringClass().isEnum()) {
                    // Each getter is invoked without arguments, any JAXBElement wrapper is
                    // removed, and the result is recursed under the property name.
                    visitJson(generator, propertyName, value(method.invoke(object)));
                }
            }
        }

        // Closes the object opened above, after every property has been written.
        generator.writeEnd();
    }

    // Property name of a getter, or null if the method is not a getter
    private String getName(final Method method) {
        // Only the "get" prefix counts, so "is" accessors are not serialized. The prefix is cut
        // without changing case, e.g. getStartDateTime gives "StartDateTime".
        if (method.getName().startsWith("get")) {
            return method.getName().substring(3);
        }
        return null;
    }

    /**
     * Unwraps JAXBElement holders so the JSON shows the element's content rather than the wrapper
     * object.
     */
    private Object value(final Object value) {
        if (value instanceof JAXBElement) {
            return ((JAXBElement) value).getValue();
        }
        return value;
    }

}
