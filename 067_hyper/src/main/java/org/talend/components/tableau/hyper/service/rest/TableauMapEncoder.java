/*
 * Encodes multipart request bodies by returning a TableauRequestBody's own bytes and rejecting
 * every other value.
 */
package org.talend.components.tableau.hyper.service.rest;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.talend.components.tableau.hyper.service.I18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.service.Service;
import org.talend.sdk.component.api.service.http.Encoder;

@AllArgsConstructor
public class TableauMapEncoder implements Encoder {

    @Service
    private final I18n i18n;

    @Override
    public byte[] encode(final Object value) {
        // Any other type fails with a localized message naming the value's canonical class name,
        // or null when the value itself is null.
        if (!(value instanceof TableauRequestBody)) {
            throw new ComponentException(
                    i18n.errorEncoderDoesntSupportValues(
                            Optional.ofNullable(value)
                                    .map(Object::getClass)
                                    .map(Class::getCanonicalName)
                                    .orElse(null)));
        }
        return ((TableauRequestBody) value).toBytes();
    }
}
