/*
 * Reflection helpers over the generated SOAP classes in PACKAGE_NAME. forName loads a class from
 * its simple name, and getSimpleClassName strips the package prefix off again. The getMethod
 * variants find public methods with case-insensitive names, valueEnum reads an enum's value()
 * method, and getSubtypesOb scans the package for subtypes. computeSoapElements walks an object
 * type's fields recursively with Handler, following arrays, Lists, JAXBElement wrappers and nested
 * generated classes, and collects "/"-separated paths to leaf fields.
 */
package org.talend.components.salesforce.marketing.service.soap;

import com.google.common.collect.Sets;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.talend.components.salesforce.marketing.generated.Owner;
import org.talend.components.salesforce.marketing.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Slf4j
@Service
public class SoapReflectionService extends BaseService {

    public static final String ELEMENT_SEPARATOR = "/";

    private static final String PACKAGE_NAME = "org.talend.components.salesforce.marketing.generated";

    /**
     * Classes listed here are not expanded: their declared fields contribute no paths.
     */
    private static final Set<Class<?>> SKIP_TYPES = new HashSet<>(Collections.singletonList(Owner.class));

    @Service
    private I18n i18n;

    public Class<?> forName(final String objectType) {
        try {
            // objectType is a simple name, so "Email" loads PACKAGE_NAME + ".Email". A missing
            // class becomes a ComponentException with a localized message.
            return SoapReflectionService.class.getClassLoader().loadClass(PACKAGE_NAME + "." + objectType);
        } catch (ClassNotFoundException e) {
            throw new ComponentException(i18n.errObjectTypeNotExist(objectType), e);
        }
    }

    public static boolean isSoapClass(final Class<?> aClass) {
        return aClass.getName().startsWith(PACKAGE_NAME);
    }

    /**
     * Matching ignores case and parameters. If several overloads share the name, findAny may
     * return any of them; null means no match.
     */
    public static Method getMethod(final Class<?> aClass, final String methodName) {
        return Arrays.stream(aClass.getMethods())
                .filter(it -> it.getName().equalsIgnoreCase(methodName))
                .findAny()
                .orElse(null);
    }

    public static Method getMethod(final Class<?> aClass, final String methodName, final Class<?>[] parameters) {
        return Arrays.stream(aClass.getMethods())
                .filter(it -> it.getName().equalsIgnoreCase(methodName))
                .filter(it -> Arrays.equals(it.getParameterTypes(), parameters))
                .findAny()
                .orElse(null);
    }


    /**
     * Returns the result of the enum's 'value' method, or null if the enum has no such method.
     *
     * @param value input value
     * @return the enum's value, or null
     */
    @SneakyThrows
    public static String valueEnum(final Enum<?> value) {
        // value() is looked up with the same case-insensitive, parameter-agnostic search, and its
        // result is cast to String.
        final Method enumMethod = SoapReflectionService.getMethod(value.getClass(), "value");
        if (enumMethod == null) {
            log.debug("The method 'value' doesn't exist in class + " + value.getClass() + ". Return null as value.");
        }
        return enumMethod != null ? (String) enumMethod.invoke(value) : null;
    }

    public static Set<String> getSubtypesOb(final Class<?> aClass) {
        // Builds a new Reflections scan of the whole package on each call and returns the subtypes
        // as class names, not as Class objects.
        final Reflections reflections = new Reflections(PACKAGE_NAME);
        return reflections.get(Scanners.SubTypes.of(aClass));
    }

    public static String getSimpleClassName(final String canonicalName) {
        // Expects a fully qualified name inside PACKAGE_NAME: PACKAGE_NAME + ".Email" gives
        // "Email".
        return canonicalName.substring(PACKAGE_NAME.length() + 1);
    }

    public List<String> computeSoapElements(final String objectType) {
        final Class<?> aClass = forName(objectType);
        final List<String> list = buildHandler().searchSoapElements(
                aClass,
                null,
                new ArrayList<>(),
                new HashSet<>());
        // Paths are sorted by depth first, then alphabetically. "/Name" splits into 2 parts and
        // sorts before "/Attributes[]/Value", which splits into 3 parts.
        list.sort(Comparator.comparingInt((String value) -> value.split(ELEMENT_SEPARATOR).length)
                .thenComparing(String::compareTo)
                .thenComparingInt(String::length));
        // At most 1000 paths are returned, the shallowest ones first, as a subList view of the
        // sorted list.
        return list.subList(0, Math.min(1000, list.size()));
    }

    @AllArgsConstructor
    private static final class Handler {

        /**
         * A field or class is accepted only when every rule allows it. An empty rule list accepts
         * everything, which is the case for fieldRules as built by buildHandler.
         */
        private final List<FieldRule> fieldRules;

        private final List<ClassRule> classRules;

        private boolean isAccepted(final Field field) {
            return fieldRules.stream().allMatch(it -> it.allow(field));
        }

        private boolean isAccepted(final Class<?> clazz) {
            return classRules.stream().allMatch(it -> it.allow(clazz));
        }

        /**
         * path is null at the top level. Superclasses are walked even when a subclass is rejected:
         * rejection skips only that class's own declared fields.
         */
        public List<String> searchSoapElements(final Class<?> aClass,
                                               final String path, final List<String> list, final Set<Field> visitedFields) {
            Class<?> clazz = aClass;
            while (clazz != null) {
                if (isAccepted(clazz)) {
                    for (final Field field : clazz.getDeclaredFields()) {
                          checkField(field, path, list, visitedFields);
                    }
                }

                clazz = clazz.getSuperclass();
            }
            return list;
        }

        private void checkField(
                final Field field, final String path, final List<String> list, final Set<Field> visitedFields) {
            // visitedFields holds the fields on the current branch. A field cannot reappear inside
            // its own subtree, which ends the walk on self-referencing types, yet the same field
            // may still appear on sibling branches.
            if (visitedFields.contains(field)) {
                return;
            }
            final Class<?> type = field.getType();
            // With path "/Client" and field "ID", newPath is "/Client/ID".
            final String newPath = (path != null ? path : "") + ELEMENT_SEPARATOR + field.getName();
            // Arrays and Lists add "[]" to the path and recurse into their element type. Their own
            // field is never added as a leaf.
            if (type.isArray()) {
                searchSoapElements(
                        type.getComponentType(),
                        newPath + "[]",
                        list,
                        newSetWith(visitedFields, field));
            } else if (List.class.equals(type)) {
                final Type typeArgument = ((ParameterizedType) field.getAnnotatedType().getType()).getActualTypeArguments()[0];
                searchSoapElements(
                        (Class<?>) typeArgument,
                        newPath + "[]",
                        list,
                        newSetWith(visitedFields, field));
            } else if (JAXBElement.class.equals(type)) {
                final Type typeArgument = ((ParameterizedType) field.getAnnotatedType().getType()).getActualTypeArguments()[0];
                // A JAXBElement that wraps a generated class is expanded without "[]". Any other
                // wrapped type is a leaf.
                if (((Class<?>) typeArgument).getPackage().getName().equals(PACKAGE_NAME)) {
                    searchSoapElements(
                            (Class<?>) typeArgument,
                            newPath,
                            list,
                            newSetWith(visitedFields, field));
                } else {
                    addPathToList(field, list, newPath);
                }
            } else if (!type.isPrimitive() && !type.isEnum() && type.getPackage().getName().equals(PACKAGE_NAME)) {
                searchSoapElements(
                        type,
                        newPath,
                        list,
                        newSetWith(visitedFields, field));
            } else {
                addPathToList(field, list, newPath);
            }
        }

        private void addPathToList(final Field field,
                                   final List<String> list, final String newPath) {
            if (isAccepted(field)) {
                list.add(newPath);
            }
        }

        private static Set<Field> newSetWith(final Set<Field> visitedFields, final Field field) {
            // Each branch gets its own copy, so fields visited in one branch do not block the same
            // field in a sibling branch.
            final Set<Field> set = Sets.newHashSet(visitedFields);
            set.add(field);
            return set;
        }
    }

    private interface FieldRule extends Rule<Field> {

    }

    private interface ClassRule extends Rule<Class<?>> {

    }

    private interface Rule<T> {

        boolean allow(T value);

    }

    private Handler buildHandler() {
        final List<FieldRule> fieldRules = new ArrayList<>();
        final List<ClassRule> classRules = new ArrayList<>();
        // The only rule excludes the SKIP_TYPES classes.
        classRules.add(type -> !SKIP_TYPES.contains(type));
        return new Handler(fieldRules, classRules);
    }
}
