/*
 * Maps API objects to records by reflection. For each requested property path it walks getters
 * from the object, takes the last getter's return type as the column type, and writes the value
 * through a type switch. buildRecordIterator pages lazily: it pulls a page through fetchPage
 * whenever the current one is used up, and asks hasMore only once a page exists, so the first page
 * is always requested. Collection values become string arrays; enums and SOAP objects become text
 * through SoapReflectionService and SoapToJsonService.
 */
package org.talend.components.salesforce.marketing.service.soap;

import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.SneakyThrows;

import org.talend.components.salesforce.marketing.generated.APIObject;
import org.talend.components.salesforce.marketing.service.soap.data.SFMSoapEx;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Turns retrieved API objects into records: one column per requested property ("Name", or "Owner.Name" for a
 * property of a property), typed by the property's Java type; enums give their wire value, SOAP objects their JSON.
 */
@Service
public class RecordBuilderService extends BaseService {

    @Service
    private RecordBuilderFactory factory;

    @Service
    private SoapToJsonService soapToJsonService;

    /**
     * Records of the pages that fetchPage gives: the first page on the first look, a next one when a page is used up
     * while hasMore is true.
     */
    public Iterator<Record> buildRecordIterator(final SFMSoapEx soap, final Set<String> properties,
            final BooleanSupplier hasMore, final Function<SFMSoapEx, Iterator<APIObject>> fetchPage) {
        // The anonymous iterator holds only the current page, and page.next is safe only after
        // hasNext has filled it, which is why next calls hasNext first.
        return new Iterator<Record>() {

            private Iterator<APIObject> page;

            @Override
            public boolean hasNext() {
                // A loop rather than a single test, so an empty page with more behind it is
                // skipped instead of ending iteration; while page is null the fetch happens
                // without asking hasMore.
                while (page == null || !page.hasNext()) {
                    if (page != null && !hasMore.getAsBoolean()) {
                        return false;
                    }
                    page = fetchPage.apply(soap);
                }
                return true;
            }

            @Override
            public Record next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return toRecord(page.next(), properties);
            }
        };
    }

    /**
     * Each property is split on dots and resolved one getter at a time, e.g. "Owner.Name" calls
     * getOwner and then getName on its result. After a null along the path, lookup goes on through
     * the declared type, so the column still gets a type and a null value. A name with no getter
     * types the column STRING with a null value.
     */
    public Record toRecord(final APIObject object, final Set<String> properties) {
        final Record.Builder builder = factory.newRecordBuilder();
        for (final String property : properties) {
            Object value = object;
            Class<?> type = object.getClass();
            for (final String name : property.split("\\.")) {
                final Method getter = SoapReflectionService.getMethod(value == null ? type : value.getClass(), "get" + name, new Class<?>[0]);
                type = getter == null ? String.class : getter.getReturnType();
                value = getter == null || value == null ? null : invoke(getter, value);
            }
            add(builder, property, type, value);
        }
        return builder.build();
    }

    /**
     * SneakyThrows lets the reflective checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    private static Object invoke(final Method getter, final Object target) {
        return getter.invoke(target);
    }

    /**
     * Every column is nullable, and the branch follows the type found by toRecord, not the runtime
     * value, so a null still gets a typed column. Short widens to INT and Float to DOUBLE through
     * Number.
     */
    private void add(final Record.Builder builder, final String name, final Class<?> type, final Object value) {
        final Schema.Entry.Builder entry = factory.newEntryBuilder().withName(name).withNullable(true);
        if (Integer.class.equals(type) || int.class.equals(type) || Short.class.equals(type)) {
            builder.with(entry.withType(Schema.Type.INT).build(), value == null ? null : ((Number) value).intValue());
        } else if (Long.class.equals(type) || long.class.equals(type)) {
            builder.with(entry.withType(Schema.Type.LONG).build(), value);
        } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            builder.with(entry.withType(Schema.Type.BOOLEAN).build(), value);
        } else if (Double.class.equals(type) || Float.class.equals(type)) {
            builder.with(entry.withType(Schema.Type.DOUBLE).build(), value == null ? null : ((Number) value).doubleValue());
        } else if (XMLGregorianCalendar.class.isAssignableFrom(type)) {
            // Goes through GregorianCalendar so the ZonedDateTime keeps the time zone the calendar
            // carries.
            final ZonedDateTime date = value == null ? null : ((XMLGregorianCalendar) value).toGregorianCalendar().toZonedDateTime();
            builder.with(entry.withType(Schema.Type.DATETIME).build(), date);
        } else if (byte[].class.equals(type)) {
            builder.with(entry.withType(Schema.Type.BYTES).build(), value);
        } else if (Collection.class.isAssignableFrom(type)) {
            // Each element is rendered with text, so enums and SOAP objects inside lists become
            // wire values or JSON strings.
            final List<String> items = value == null ? null
                    : ((Collection<?>) value).stream().map(this::text).collect(Collectors.toList());
            builder.with(entry.withType(Schema.Type.ARRAY)
                    .withElementSchema(factory.newSchemaBuilder(Schema.Type.STRING).build()).build(), items);
        } else {
            builder.with(entry.withType(Schema.Type.STRING).build(), value == null ? null : text(value));
        }
    }

    /** An enum's wire value, a SOAP object's JSON, else the value's text. */
    private String text(final Object value) {
        // Falls back to the constant's name when the enum has no wire value.
        if (value instanceof Enum) {
            final String wire = SoapReflectionService.valueEnum((Enum<?>) value);
            return wire != null ? wire : ((Enum<?>) value).name();
        }
        if (SoapReflectionService.isSoapClass(value.getClass())) {
            return soapToJsonService.toJson(value);
        }
        return String.valueOf(value);
    }
}
