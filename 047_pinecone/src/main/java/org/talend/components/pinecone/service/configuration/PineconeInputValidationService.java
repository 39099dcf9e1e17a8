/*
 * Checks an input record before a Pinecone request according to the dataset's operation. It throws
 * a ComponentException with a localized message at the first problem found. UPSERT needs both an
 * id and a vector column, each non-null. QUERY needs at least one of them, and any that is present
 * must be non-null. UPDATE and FETCH need a non-null id, while DELETE and GET_INDEX_STATS are not
 * checked at all, even for a null record. Only column presence and null values are checked, never
 * column types.
 */
package org.talend.components.pinecone.service.configuration;

import java.util.List;
import java.util.Optional;

import org.talend.components.pinecone.dataset.PineconeDataset;
import org.talend.components.pinecone.service.PineconeI18n;
import org.talend.sdk.component.api.exception.ComponentException;
import org.talend.sdk.component.api.record.Record;
import org.talend.sdk.component.api.record.Schema;
import org.talend.sdk.component.api.service.BaseService;
import org.talend.sdk.component.api.service.Service;

@Service
public class PineconeInputValidationService extends BaseService {
    
    @Service
    private PineconeI18n pineI18n;

    /**
     * Validate currently processed record depending on dataset configuration.
     * @param input the input row
     * @param dataset the configuration which contains inputs configurations
     */
    public void validateInput(final Record input, final PineconeDataset dataset) {
        switch (dataset.getOperation()) {
            case UPSERT:
                validateUpsert(input);
            break;
            case QUERY:
                validateQuery(input);
            break;
            case UPDATE:
                validateUpdate(input);
            break;
            case DELETE:
            case GET_INDEX_STATS:
            break;
            // Any operation value without its own case also gets the FETCH check.
            case FETCH:
            default:
                validateFetch(input);
            break;
        }
    }

    private void validateFetch(final Record input) {
        // FETCH has exactly the same requirements as UPDATE.
        validateUpdate(input);
    }

    private void validateUpdate(final Record input) {
        if (input == null) {
            throw new ComponentException(pineI18n.errorInputRowIsRequired());
        }

        final List<Schema.Entry> entries = input.getSchema().getEntries();
        // Matching is exact and case-sensitive, so a column named "ID" does not count.
        final Optional<Schema.Entry> idEntry = entries.stream().filter(e -> "id".equals(e.getName())).findAny();
        if (!idEntry.isPresent()) {
            throw new ComponentException(pineI18n.errorColumnIsRequired("id"));
        }
        // A present id column holding null still fails.
        if (input.get(Object.class, idEntry.get()) == null) {
            throw new ComponentException(pineI18n.errorColumnShouldNotBeNull(idEntry.get().getName()));
        }
    }

    private void validateQuery(final Record input) {
        if (input == null) {
            throw new ComponentException(pineI18n.errorInputRowIsRequired());
        }
        final List<Schema.Entry> entries = input.getSchema().getEntries();
        final Optional<Schema.Entry> idEntry = entries.stream().filter(e -> "id".equals(e.getName())).findAny();
        final Optional<Schema.Entry> vectorEntry = entries.stream().filter(e -> "vector".equals(e.getName())).findAny();
        // Fails only when both columns are absent; either one alone is enough.
        if (!idEntry.isPresent() && !vectorEntry.isPresent()) {
            throw new ComponentException(pineI18n.errorAtLeastOneColumnAreRequired("id", "vector"));
        }
        // Presence and null are checked separately, so a record with only a non-null vector column
        // passes.
        if (idEntry.isPresent() && input.get(Object.class, idEntry.get()) == null) {
            throw new ComponentException(pineI18n.errorColumnShouldNotBeNull(idEntry.get().getName()));
        }
        if (vectorEntry.isPresent() && input.get(Object.class, vectorEntry.get()) == null) {
            throw new ComponentException(pineI18n.errorColumnShouldNotBeNull(vectorEntry.get().getName()));
        }
    }

    private void validateUpsert(final Record input) {
        if (input == null) {
            throw new ComponentException(pineI18n.errorInputRowIsRequired());
        }
        final List<Schema.Entry> entries = input.getSchema().getEntries();
        // The column count is checked first. A record whose only column is "id" therefore gets the
        // two-columns message rather than the missing-vector one.
        if (entries.size() < 2) {
            throw new ComponentException(pineI18n.errorAtLeastTwoColumnsAreRequired("id", "vector"));
        }
        final Optional<Schema.Entry> idEntry = entries.stream().filter(e -> "id".equals(e.getName())).findAny();
        if (!idEntry.isPresent()) {
            throw new ComponentException(pineI18n.errorColumnIsRequired("id"));
        }
        final Optional<Schema.Entry> vectorEntry = entries.stream().filter(e -> "vector".equals(e.getName())).findAny();
        if (!vectorEntry.isPresent()) {
            throw new ComponentException(pineI18n.errorColumnIsRequired("vector"));
        }
        // The null checks run only after both columns are found, with id checked before vector.
        if (input.get(Object.class, idEntry.get()) == null) {
            throw new ComponentException(pineI18n.errorColumnShouldNotBeNull(idEntry.get().getName()));
        }
        if (input.get(Object.class, vectorEntry.get()) == null) {
            throw new ComponentException(pineI18n.errorColumnShouldNotBeNull(vectorEntry.get().getName()));
        }
    }
}
