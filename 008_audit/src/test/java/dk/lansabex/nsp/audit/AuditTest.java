/*
 * Tests how Audit.createAuditBuilder passes audit information to the AuditProvider implementations
 * it finds. The first test registers two recording providers through a service file written to a
 * temporary directory and served by a wrapping context class loader. It then checks that each item
 * reaches both providers. The second test uses the thread's own class loader and expects the
 * development provider to print the item as JSON once its enabled system property is true.
 */
package dk.lansabex.nsp.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dk.lansabex.nsp.audit.AuditBuilder.TypeOfInformation;

class AuditTest {

    /**
     * Static and shared by both provider classes, and no test clears it, so the exact list
     * asserted in the first test assumes nothing else has recorded into it.
     */
    static final List<String> RECORDED = new ArrayList<>();

    /**
     * Acts as both provider and builder, because createBuilder returns the provider itself. Each
     * recorded entry is prefixed with the runtime class's simple name, so the subclass records
     * under its own name.
     */
    public static class RecordingProvider extends AuditProvider implements AuditBuilder {
        @Override
        public AuditBuilder createBuilder() {
            return this;
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object value) {
            RECORDED.add(getClass().getSimpleName() + ":" + field + "=" + value);
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Supplier<?> value) {
            addAuditInformation(description, context, type, field, value.get());
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Object... values) {
            // Wraps the varargs in a list so that they print as [a, b]. The cast to Object selects
            // the single-value overload instead of calling this varargs method again.
            addAuditInformation(description, context, type, field, (Object) List.of(values));
        }

        /**
         * Iterable and JSON values are ignored, so these overloads record nothing.
         */
        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, Iterable<?> it) {
        }

        @Override
        public void addAuditInformation(String description, String context, TypeOfInformation type, String field, JsonObject value) {
        }
    }

    public static class OtherRecordingProvider extends RecordingProvider {
    }

    @TempDir
    Path dir;

    @Test
    void everyRegisteredProviderReceivesTheInformation() throws IOException {
        Path services = Files.writeString(dir.resolve("services"),
                RecordingProvider.class.getName() + "\n" + OtherRecordingProvider.class.getName());
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // The wrapper answers only the lookup of the standard META-INF/services file for
        // AuditProvider, returning the temporary file that lists one class name per line. Every
        // other resource is delegated to the original loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return name.equals("META-INF/services/" + AuditProvider.class.getName())
                        ? Collections.enumeration(Collections.singleton(services.toUri().toURL()))
                        : super.getResources(name);
            }
        });
        try {
            AuditBuilder builder = Audit.createAuditBuilder();
            builder.addAuditInformation("journal", "lookup", TypeOfInformation.SensitivePersonalInformation, "cpr", "0102732379");
            // The two trailing strings select the varargs overload, so each provider records
            // ids=[a, b].
            builder.addAuditInformation("journal", "lookup", TypeOfInformation.NonPersonalInformation, "ids", "a", "b");
        } finally {
            // Restored in finally so that later tests do not keep the wrapping loader.
            Thread.currentThread().setContextClassLoader(original);
        }
        // The expected order goes item by item, and within each item the providers appear in the
        // order of the service file.
        assertEquals(List.of("RecordingProvider:cpr=0102732379", "OtherRecordingProvider:cpr=0102732379",
                "RecordingProvider:ids=[a, b]", "OtherRecordingProvider:ids=[a, b]"), RECORDED);
    }

    @Test
    void withoutRegisteredProviderTheDevelopmentProviderPrintsWhenEnabled() {
        System.setProperty(DevelopmentAuditProvider.class.getName() + ".enabled", "true");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Audit.createAuditBuilder().addAuditInformation("journal", "lookup",
                    TypeOfInformation.RegularPersonalInformation, "name", "Anders");
        } finally {
            System.setOut(out);
            // The property is cleared in finally so that the development provider does not stay
            // enabled for later tests.
            System.clearProperty(DevelopmentAuditProvider.class.getName() + ".enabled");
        }
        // Passing the printed text as the message shows the real output when the check fails.
        assertTrue(printed.toString().contains("\"key\":\"name\",\"value\":\"Anders\""), printed.toString());
    }
}
