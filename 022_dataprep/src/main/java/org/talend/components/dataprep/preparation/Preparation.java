/*
 * Wraps a cancelable transformation function together with the id and name of its preparation, and
 * applies it to one record at a time. Each call copies the input record into a builder, lets the
 * function change that builder under the shared execution context, and then builds the result.
 */
package org.talend.components.dataprep.preparation;

import java.io.Serializable;

import lombok.Getter;

import org.talend.components.dataprep.service.I18nMessage;
import org.talend.components.processing.functions.CancelableFunction;
import org.talend.components.processing.functions.GenericFunction;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.service.record.RecordBuilderFactory;

/**
 * Class that stores the actual row Transformation.
 */
@Getter
public class Preparation implements Serializable {

    private static final long serialVersionUID = -2917072439876938353L;

    private final String id;

    private final String name;

    private final CancelableFunction dataprepFunction;

    private final I18nMessage i18n;

    public Preparation(String id, String name, CancelableFunction dataprepFunction, I18nMessage i18n) {
        this.id = id;
        this.name = name;
        this.dataprepFunction = dataprepFunction;
        this.i18n = i18n;
    }

    public Record transform(final RecordBuilderFactory factory, final GenericFunction.ExecutionContext context,
            Record inputRecord) {
        final RecordBuilder builder = new RecordBuilder(factory, inputRecord);
        // The function works on the builder in place, so the output record reflects every change
        // it made to the copy of the input.
        dataprepFunction.transform(context, builder);
        // The cancel flag is checked after transform returns, so a canceled function turns the
        // record into a ComponentException with a localized message and build is never reached.
        if (dataprepFunction.isCanceled()) {
            throw new ComponentException(i18n.canceledFunction());
        }
        return builder.build();
    }
}
