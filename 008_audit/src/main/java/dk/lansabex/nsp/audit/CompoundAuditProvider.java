/*
 * Sends each audit entry to several providers at once. The constructor copies the given providers
 * into a list, and createBuilder asks each of them for its own builder. The returned builder
 * repeats every call on all of those builders in list order. An empty provider iterator yields a
 * builder that records nothing.
 */
package dk.lansabex.nsp.audit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import jakarta.json.JsonObject;

public class CompoundAuditProvider extends AuditProvider {
    private final List<AuditProvider> providers = new LinkedList<>();

    /**
     * Drains the iterator once at construction, so later changes to its source are not seen.
     */
    public CompoundAuditProvider(Iterator<AuditProvider> it) {
        while (it.hasNext()) providers.add(it.next());
    }

    @Override
    public AuditBuilder createBuilder() {
        // Creates one builder per provider, in the same order, anew on every call.
        List<AuditBuilder> builders = new ArrayList<>(providers.size());
        for (AuditProvider sub : providers)
            builders.add(sub.createBuilder());
        return new CompoundAuditBuilder(builders);
    }

    private static class CompoundAuditBuilder implements AuditBuilder {
        private final List<AuditBuilder> builders;

        public CompoundAuditBuilder(List<AuditBuilder> builders) {
            this.builders = builders;
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object value) {
            // There is no catch, so an exception from one builder stops the entry from reaching
            // the builders after it.
            for (AuditBuilder builder : builders)
                builder.addAuditInformation(description, context, type, field, value);
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Supplier<?> value) {
            for (AuditBuilder builder : builders)
                builder.addAuditInformation(description, context, type, field, value);
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object... values) {
            // The array is passed on as the varargs array itself, so each sub-builder sees the
            // original elements rather than a single nested array.
            for (AuditBuilder builder : builders)
                builder.addAuditInformation(description, context, type, field, values);
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Iterable<?> it) {
            // Every sub-builder gets the same Iterable, and each may iterate it on its own.
            for (AuditBuilder builder : builders)
                builder.addAuditInformation(description, context, type, field, it);
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, JsonObject value) {
            for (AuditBuilder builder : builders)
                builder.addAuditInformation(description, context, type, field, value);
        }
    }
}
