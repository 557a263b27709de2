/*
 * Collects a request's audit information in a tree of component, then context, then a list of
 * items, and renders it to JSON on demand. The public add methods check for nulls; the private add
 * then creates missing component and context nodes and appends an AuditInformation. In build,
 * components and contexts come out sorted by name because both levels use TreeMap, while items
 * inside a context keep their insertion order. Each item holds either one value or an array of
 * values, which decides whether it renders as "value" or "values".
 */
package dk.lansabex.nsp.accesshandler.audit;

import dk.lansabex.nsp.audit.AuditBuilder;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NspAuditLogEntry {
    private final Map<String, AuditComponent> components = new TreeMap<>();
    /**
     * Taken once, in the system default zone, when the entry is created; it does not change when
     * information is added or when build runs.
     */
    private final ZonedDateTime timestamp = ZonedDateTime.now();

    public void addAuditInformation(String component, String context, AuditBuilder.TypeOfInformation type, String key, Object value) {
        if (value == null) {
            throw new NullPointerException("value can't be null");
        }
        addAuditInformation(component, context, type, key, value, null);
    }

    /**
     * The whole array is checked before anything is stored, so a null element rejects the call and
     * adds nothing. The array itself is kept as passed, so later changes to it show up in build.
     */
    public void addAuditInformation(String component, String context, AuditBuilder.TypeOfInformation type, String key, Object[] values) {
        if (values == null) {
            throw new NullPointerException("values can't be null");
        }
        for (Object value : values) {
            if (value == null) {
                throw new NullPointerException("values can't contain null");
            }
        }

        addAuditInformation(component, context, type, key, null, values);
    }

    /**
     * A live, sorted view of the map's keys, so components added later appear in it.
     */
    public Set<String> getComponents() {
        return components.keySet();
    }

    /**
     * Produces {"timestamp":…, "components":[…]}. With hideSensitivePersonalInformation true, each
     * sensitive item keeps its key and type but drops its value.
     */
    public void build(JsonObjectBuilder builder, boolean hideSensitivePersonalInformation) {
        builder.add("timestamp", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(timestamp));
        JsonArrayBuilder componentsBuilder = Json.createArrayBuilder();
        for (Map.Entry<String, AuditComponent> entry : components.entrySet()) {
            JsonObjectBuilder componentBuilder = Json.createObjectBuilder();
            entry.getValue().build(componentBuilder, hideSensitivePersonalInformation);
            componentsBuilder.add(componentBuilder);
        }
        builder.add("components", componentsBuilder);
    }


    /**
     * Exactly one of value and values is non-null here, and AuditInformation.build depends on
     * that. A null component or context name makes the TreeMap lookup throw NullPointerException,
     * since both maps use natural ordering.
     */
    private void addAuditInformation(String component, String context, AuditBuilder.TypeOfInformation type, String key, Object value, Object[] values) {
        AuditComponent auditComponent = components.get(component);
        if (auditComponent == null) {
            components.put(component, auditComponent = new AuditComponent(component));
        }

        auditComponent.addAuditInformation(context, type, key, value, values);
    }

    public static class AuditComponent {
        private final Map<String, AuditContext> contexts = new TreeMap<>();
        private final String component;

        public AuditComponent(String component) {
            this.component = component;
        }

        private void addAuditInformation(String context, AuditBuilder.TypeOfInformation type, String key, Object value, Object[] values) {
            AuditContext auditContext = contexts.get(context);
            if (auditContext == null) {
                contexts.put(context, auditContext = new AuditContext(context));
            }
            auditContext.addAuditInformation(type, key, value, values);
        }

        public void build(JsonObjectBuilder builder, boolean hideSensitivePersonalInformation) {
            builder.add("component", component);
            JsonArrayBuilder contextsBuilder = Json.createArrayBuilder();
            for (Map.Entry<String, AuditContext> entry : contexts.entrySet()) {
                JsonObjectBuilder contextBuilder = Json.createObjectBuilder();
                entry.getValue().build(contextBuilder, hideSensitivePersonalInformation);
                contextsBuilder.add(contextBuilder);
            }
            builder.add("contexts", contextsBuilder);
        }

    }

    public static class AuditContext {
        private final List<AuditInformation> information = new LinkedList<>();
        private final String context;

        public AuditContext(String context) {
            this.context = context;
        }

        private void addAuditInformation(AuditBuilder.TypeOfInformation type, String key, Object value, Object[] values) {
            information.add(new AuditInformation(type, key, value, values));
        }

        public void build(JsonObjectBuilder builder, boolean hideSensitivePersonalInformation) {
            builder.add("context", context);
            JsonArrayBuilder informationsBuilder = Json.createArrayBuilder();
            for (AuditInformation auditInformation : information) {
                JsonObjectBuilder informationBuilder = Json.createObjectBuilder();
                auditInformation.build(informationBuilder, hideSensitivePersonalInformation);
                informationsBuilder.add(informationBuilder);
            }
            builder.add("information", informationsBuilder);
        }
    }

    public static class AuditInformation {
        private final AuditBuilder.TypeOfInformation type;
        private final String key;
        private final Object value;
        private final Object[] values;

        public AuditInformation(AuditBuilder.TypeOfInformation type, String key, Object value, Object[] values) {
            this.type = type;
            this.key = key;
            this.value = value;
            this.values = values;
        }

        public void build(JsonObjectBuilder builder, boolean hideSensitivePersonalInformation) {
            builder.add("key", key);
            // A null type makes the switch throw NullPointerException; the three types are written
            // as the codes SPI, RPI and NPI.
            switch (type) {
                case SensitivePersonalInformation:
                    builder.add("type", "SPI");
                    // A redacted item ends here as {"key":…, "type":"SPI", "redacted":true}, with
                    // no value field.
                    if (hideSensitivePersonalInformation) {
                        builder.add("redacted", true);
                        return;
                    }
                    break;
                case RegularPersonalInformation:
                    builder.add("type", "RPI");
                    break;
                case NonPersonalInformation:
                    builder.add("type", "NPI");
                    break;
            }

            // Key "age" with value 42 and type RegularPersonalInformation gives
            // {"key":"age","type":"RPI","value":42}; values {1,"x"} give "values":[1,"x"].
            if (value != null) {
                format(builder, value);
            } else {
                JsonArrayBuilder valuesBuilder = Json.createArrayBuilder();
                for (Object value : values) {
                    format(valuesBuilder, value);
                }
                builder.add("values", valuesBuilder);
            }
        }

        /**
         * Uses the same type mapping as the object overload below, so the two must change
         * together. Only Integer and Long become JSON integers; Short, Byte and BigDecimal fall
         * through to the string branch. Float and Double go through add(double), which JSON-P
         * rejects for NaN and infinities.
         */
        private void format(JsonArrayBuilder builder, Object value) {
            if (value instanceof Integer || value instanceof Long) {
                builder.add(((Number) value).longValue());
            } else if (value instanceof Float || value instanceof Double) {
                builder.add(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                builder.add((Boolean) value);
            } else if (value instanceof ZonedDateTime) {
                builder.add(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value));
            } else if (value instanceof OffsetDateTime) {
                builder.add(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) value));
            } else if (value instanceof LocalDateTime) {
                builder.add(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) value));
            } else if (value instanceof LocalDate) {
                builder.add(DateTimeFormatter.ISO_LOCAL_DATE.format((LocalDate) value));
            } else if (value instanceof Date) {
                // A java.util.Date is moved into the system default zone and written without an
                // offset, so the same instant prints differently on hosts set to different zones.
                builder.add(DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()));
            } else if (value instanceof JsonObject) {
                builder.add((JsonObject) value);
            } else {
                // Any other type, including enums, is written as its string form via
                // String.valueOf, which also handles null.
                builder.add(String.valueOf(value));
            }
        }

        private void format(JsonObjectBuilder builder, Object value) {
            if (value instanceof Integer || value instanceof Long) {
                builder.add("value", ((Number) value).longValue());
            } else if (value instanceof Float || value instanceof Double) {
                builder.add("value", ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                builder.add("value", (Boolean) value);
            } else if (value instanceof ZonedDateTime) {
                builder.add("value", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value));
            } else if (value instanceof OffsetDateTime) {
                builder.add("value", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) value));
            } else if (value instanceof LocalDateTime) {
                builder.add("value", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format((LocalDateTime) value));
            } else if (value instanceof LocalDate) {
                builder.add("value", DateTimeFormatter.ISO_LOCAL_DATE.format((LocalDate) value));
            } else if (value instanceof Date) {
                builder.add("value", DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()));
            } else if (value instanceof JsonObject) {
                builder.add("value", (JsonObject) value);
            } else {
                builder.add("value", String.valueOf(value));
            }
        }
    }
}
