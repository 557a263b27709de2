/*
 * Declares the interface through which audit entries are recorded. Each call adds one field value,
 * labelled by a description, a context and a sensitivity class, with overloads for single, lazily
 * supplied, repeated, iterable and JSON values.
 */
package dk.lansabex.nsp.audit;

import java.util.function.Supplier;

import jakarta.json.JsonObject;

public interface AuditBuilder {
    void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object value);
    void addAuditInformation(String description, String context, TypeOfInformation type, String field, Supplier<?> value);
    void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object ... values);
    void addAuditInformation(String description, String context, TypeOfInformation type, String field, Iterable<?> it);
    void addAuditInformation(String description, String context, TypeOfInformation type, String field, JsonObject value);

    /**
     * Sensitivity class of the recorded value; every overload takes one.
     */
    static enum TypeOfInformation {SensitivePersonalInformation, RegularPersonalInformation, NonPersonalInformation}
}
