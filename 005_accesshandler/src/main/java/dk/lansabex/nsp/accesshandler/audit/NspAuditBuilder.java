/*
 * Adapts the AuditBuilder interface onto a single NspAuditLogEntry. Every overload forwards to the
 * entry's single-value or multi-value add, so the entry's null checks apply to all of them.
 */
package dk.lansabex.nsp.accesshandler.audit;

import dk.lansabex.nsp.audit.AuditBuilder;

import jakarta.json.JsonObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.Supplier;

public class NspAuditBuilder implements AuditBuilder {
    private final NspAuditLogEntry auditLogEntry;

    public NspAuditBuilder(NspAuditLogEntry auditLogEntry) {
        this.auditLogEntry = auditLogEntry;
    }

    @Override
    public void addAuditInformation(String component, String context, TypeOfInformation type, String key, Object value) {
        auditLogEntry.addAuditInformation(component, context, type, key, value);
    }

    @Override
    public void addAuditInformation(String component, String context, TypeOfInformation type, String key, JsonObject value) {
        auditLogEntry.addAuditInformation(component, context, type, key, (Object) value);
    }

    @Override
    public void addAuditInformation(String component, String context, TypeOfInformation type, String key, Supplier<?> value) {
        // The supplier is called at once, so its value is captured now rather than when the entry
        // is built.
        auditLogEntry.addAuditInformation(component, context, type, key, value.get());
    }

    @Override
    public void addAuditInformation(String component, String context, TypeOfInformation type, String key, Object... values) {
        auditLogEntry.addAuditInformation(component, context, type, key, values);
    }

    /**
     * Copies the iterable into an array in iteration order, so it is stored just like a varargs
     * call. An empty iterable yields an empty "values" array.
     */
    @Override
    public void addAuditInformation(String component, String context, TypeOfInformation type, String key, Iterable<?> iterable) {
        LinkedList<Object> values = new LinkedList<>();
        Iterator<?> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            values.add(iterator.next());
        }
        auditLogEntry.addAuditInformation(component, context, type, key, values.toArray(new Object[values.size()]));
    }
}
