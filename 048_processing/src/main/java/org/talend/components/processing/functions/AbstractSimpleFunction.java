package org.talend.components.processing.functions;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Generated;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talend.components.processing.exceptions.BadConfigurationException;
import org.talend.components.processing.functions.configuration.FunctionConfiguration;
import org.talend.components.processing.functions.configuration.NewFieldConfiguration;
import org.talend.components.processing.functions.model.DataType;
import org.talend.components.processing.functions.model.RecordBuilder;
import org.talend.sdk.component.api.record.Schema;

/**
 * Function that works only on one field
 */
public abstract class AbstractSimpleFunction<C extends FunctionConfiguration> extends AbstractBaseFunction<C> {

    private static final long serialVersionUID = -7822879206992441818L;

    protected CreateFieldBySuffix createdFieldInfoInput;

    protected transient Map<String, Schema.Entry> fieldsToWrite;

    protected AbstractSimpleFunction(final C configuration) {
        super(configuration);
    }

    protected AbstractSimpleFunction(final C configuration, final boolean createField) {
        this(configuration, createField, null, null);
    }

    protected AbstractSimpleFunction(final C configuration, final String nameParam, final DataType fieldType) {
        this(configuration,
                configuration instanceof NewFieldConfiguration
                        ? ((NewFieldConfiguration) configuration).getCreateNewField() : Boolean.TRUE,
                nameParam, fieldType);
    }

    protected AbstractSimpleFunction(final C configuration, final boolean createField, final String nameParam,
            final DataType fieldType) {
        super(configuration);
        if (createField) {
            BadConfigurationException.assertNotBlank(nameParam, "nameParam is required");
            BadConfigurationException.assertNotNull(fieldType, "fieldType is required");
        }
        this.createdFieldInfoInput = new CreateFieldBySuffix(createField, nameParam, fieldType);
    }

    protected boolean isCreateNewField() {
        throw new NotImplementedException();
    }

    protected Pair<String, DataType> createdFieldInfo(final RecordBuilder recordBuilder, final String fieldName) {
        throw new NotImplementedException();
    }

    @Override
    protected void addFieldsToSchema(final RecordBuilder recordBuilder) {
        Optional<CreateFieldBySuffix> oCreatedFieldBySuffix = Optional.ofNullable(createdFieldInfoInput);
        if (oCreatedFieldBySuffix.map(CreateFieldBySuffix::isCreateField).orElseGet(this::isCreateNewField)) {
            fieldsToWrite = this.fieldsToProcess.stream() //
                    .map(Schema.Entry::getName) //
                    .collect(Collectors.toMap(Function.identity(), fieldName -> {
                        Pair<String, DataType> fieldInfo = oCreatedFieldBySuffix //
                                .map(cfbs -> cfbs.getInfo(recordBuilder, fieldName)) //
                                .orElseGet(() -> createdFieldInfo(recordBuilder, fieldName));
                        return SchemaUtil.createNewEntry(recordBuilder, fieldInfo.getLeft(), fieldInfo.getRight());
                    }));
        }
    }

    @Override
    protected void applyAndWriteOutput(final RecordBuilder recordBuilder, final String fieldName) {
        String targetValue = apply(recordBuilder, fieldName);

        if (!Objects.isNull(fieldsToWrite) && fieldsToWrite.containsKey(fieldName)) {
            // add new field in the schema
            Schema.Entry entry = fieldsToWrite.get(fieldName);
            recordBuilder.with(entry, targetValue, Optional.empty());
            createNewColumnNextToProcessedColumn(recordBuilder, fieldName, fieldsToWrite.get(fieldName).getName());
        } else if (!StringUtils.equals(recordBuilder.getValue(fieldName), targetValue)) {
            recordBuilder.with(recordBuilder.getFieldByNameOrThrow(fieldName), targetValue,
                    getNewValueValidity(recordBuilder, fieldName, targetValue));
        }
    }

    @Override
    protected void addEmptyValuesIfCreateNewColumn(RecordBuilder recordBuilder) {
        Optional.ofNullable(fieldsToWrite).orElseGet(Collections::emptyMap).forEach((pivotFieldName, fieldToWrite) -> {
            recordBuilder.with(fieldToWrite, "", Optional.empty());
            createNewColumnNextToProcessedColumn(recordBuilder, pivotFieldName, fieldToWrite.getName());
        });

    }

    protected Optional<Boolean> getNewValueValidity(final RecordBuilder recordBuilder, final String targetFieldName,
            final String targetValue) {
        return Optional.empty();
    }

    protected abstract String apply(RecordBuilder recordBuilder, String fieldToProcess);

    public static class CreateFieldBySuffix implements Serializable {

        private boolean createField;

        private String nameParam;

        private DataType dataType;

        public Pair<String, DataType> getInfo(final RecordBuilder recordBuilder, final String fieldName) {
            return Pair.of(AbstractBaseFunction.concatFieldToProcessOriginalFieldNameWith(recordBuilder, fieldName, nameParam),
                    dataType);
        }

        @Generated
        public CreateFieldBySuffix(final boolean createField, final String nameParam, final DataType dataType) {
            this.createField = createField;
            this.nameParam = nameParam;
            this.dataType = dataType;
        }

        @Generated
        public boolean isCreateField() {
            return this.createField;
        }

        @Generated
        public String getNameParam() {
            return this.nameParam;
        }

        @Generated
        public DataType getDataType() {
            return this.dataType;
        }
    }
}
