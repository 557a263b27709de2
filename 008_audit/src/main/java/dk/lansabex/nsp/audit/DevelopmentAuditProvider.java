/*
 * Prints audit entries to standard output as JSON-like lines for local use. The provider is its
 * own builder, so createBuilder only warns on standard error and returns the same instance. Output
 * happens only when the system property formed from this class name plus ".enabled" reads true at
 * the moment the instance is built; otherwise every overload returns at once. Each overload writes
 * the same four labelled fields, then a quoted value, a quoted list or raw JSON.
 */
package dk.lansabex.nsp.audit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;

import jakarta.json.Json;
import jakarta.json.JsonObject;

public class DevelopmentAuditProvider extends AuditProvider implements AuditBuilder {
    /**
     * Read once when the object is constructed. Boolean.getBoolean gives true only if the property
     * exists and equals "true" ignoring case, so setting the property later has no effect on this
     * instance.
     */
    private final boolean enabled = Boolean.getBoolean(DevelopmentAuditProvider.class.getName() + ".enabled");

    @Override
    public AuditBuilder createBuilder() {
        // Printed on every call, even though the same instance is returned each time.
        System.err.println("WARNING: This NSP Audit Provider must not "
                + "be used in production environments. It is only for development");
        return this;
    }

    @Override
    public void addAuditInformation(
            String description,
            String context,
            TypeOfInformation type,
            String field,
            Object value
    ) {
        // When printing is disabled the arguments are never inspected, so null inputs pass without
        // error.
        if (!enabled)
            return;

        StringBuilder audit = new StringBuilder();
        audit.append("{");
        audit.append("\"component\":\"").append(nullCheck(description)).append("\",");
        audit.append("\"context\":\"").append(nullCheck(context)).append("\",");
        audit.append("\"type\":\"").append(nullCheck(type)).append("\",");
        audit.append("\"key\":\"").append(nullCheck(field)).append("\",");
        audit.append("\"value\":\"").append(nullCheck(value)).append("\"");
        audit.append("}");
        System.out.println("DEVELOPMENT AUDIT: " + audit.toString());
    }

    @Override
    public void addAuditInformation(
            String description,
            String context,
            TypeOfInformation type,
            String field,
            Supplier<?> value
    ) {
        if (!enabled)
            return;

        StringBuilder audit = new StringBuilder();
        audit.append("{");
        audit.append("\"component\":\"").append(nullCheck(description)).append("\",");
        audit.append("\"context\":\"").append(nullCheck(context)).append("\",");
        audit.append("\"type\":\"").append(nullCheck(type)).append("\",");
        audit.append("\"key\":\"").append(nullCheck(field)).append("\",");
        // The supplier is called only when printing is enabled; a null supplier or a null result
        // throws NullPointerException.
        audit.append("\"value\":\"").append(nullCheck(value.get())).append("\"");
        audit.append("}");
        System.out.println("DEVELOPMENT AUDIT: " + audit.toString());
    }

    @Override
    public void addAuditInformation(
            String description,
            String context,
            TypeOfInformation type,
            String field,
            Object... values
    ) {
        if (!enabled)
            return;

        StringBuilder audit = new StringBuilder();
        audit.append("{");
        audit.append("\"component\":\"").append(nullCheck(description)).append("\",");
        audit.append("\"context\":\"").append(nullCheck(context)).append("\",");
        audit.append("\"type\":\"").append(nullCheck(type)).append("\",");
        audit.append("\"key\":\"").append(nullCheck(field)).append("\",");
        audit.append("\"values\":[");
        // Separators go between elements only. For ("a","b") the list reads ["a","b"], and an
        // empty array gives [].
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            audit.append("\"").append(nullCheck(value)).append("\"");
            if (i + 1 < values.length)
                audit.append(",");
        }
        audit.append("]");
        audit.append("}");
        System.out.println("DEVELOPMENT AUDIT: " + audit.toString());
    }

    @Override
    public void addAuditInformation(
            String description,
            String context,
            TypeOfInformation type,
            String field,
            Iterable<?> iterable
    ) {
        if (!enabled)
            return;

        StringBuilder audit = new StringBuilder();
        audit.append("{");
        audit.append("\"component\":\"").append(nullCheck(description)).append("\",");
        audit.append("\"context\":\"").append(nullCheck(context)).append("\",");
        audit.append("\"type\":\"").append(nullCheck(type)).append("\",");
        audit.append("\"key\":\"").append(nullCheck(field)).append("\",");
        audit.append("\"values\":[");
        // Same layout as the array form, with hasNext deciding whether a comma follows.
        Iterator<?> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            audit.append("\"").append(nullCheck(value)).append("\"");
            if (iterator.hasNext())
                audit.append(",");
        }
        audit.append("]");
        audit.append("}");
        System.out.println("DEVELOPMENT AUDIT: " + audit.toString());
    }

    @Override
    public void addAuditInformation(
            String description,
            String context,
            TypeOfInformation type,
            String field,
            JsonObject value
    ) {
        if (!enabled)
            return;

        StringBuilder audit = new StringBuilder();
        audit.append("{");
        audit.append("\"component\":\"").append(nullCheck(description)).append("\",");
        audit.append("\"context\":\"").append(nullCheck(context)).append("\",");
        audit.append("\"type\":\"").append(nullCheck(type)).append("\",");
        audit.append("\"key\":\"").append(nullCheck(field)).append("\",");
        // Left unquoted, unlike the other forms, because JsonObject.toString renders the object as
        // JSON text; {"x":1} is nested as it is.
        audit.append("\"value\":").append(nullCheck(value));
        audit.append("}");
        System.out.println("DEVELOPMENT AUDIT: " + audit.toString());
    }

    /**
     * Turns a value into text for the output, but throws NullPointerException on null instead of
     * printing "null". Every label and value must therefore be present when printing is enabled.
     */
    private String nullCheck(Object value) {
        if (value == null)
            throw new NullPointerException();
        else
            return value.toString();
    }

    /**
     * Calls each overload once with printing switched on.
     */
    public static void main(String[] args) {
        // Must come before construction, since the enabled flag is read only then.
        System.setProperty(DevelopmentAuditProvider.class.getName() + ".enabled", "true");
        AuditBuilder audit = new DevelopmentAuditProvider().createBuilder();
        // A String selects the single-Object overload, because varargs are considered only when no
        // other overload fits; one quoted value is printed.
        audit.addAuditInformation("Component", "Context", TypeOfInformation.SensitivePersonalInformation, "Key", "Value");
        // The cast selects the Supplier overload, and get() then yields the builder's own toString
        // text.
        audit.addAuditInformation("Component", "Context", TypeOfInformation.SensitivePersonalInformation, "Key", (Supplier<Object>) audit::toString);
        // Two trailing values select the varargs overload, which prints them as a two-element
        // list.
        audit.addAuditInformation("Component", "Context", TypeOfInformation.SensitivePersonalInformation, "Key", "Value1", "Value2");
        // A List picks the Iterable overload because it is more specific than Object.
        audit.addAuditInformation("Component", "Context", TypeOfInformation.SensitivePersonalInformation, "Key", Arrays.asList("Value1", "Value2"));
        audit.addAuditInformation("Component", "Context", TypeOfInformation.SensitivePersonalInformation, "Key", Json.createObjectBuilder().add("x", 1).build());
    }
}
