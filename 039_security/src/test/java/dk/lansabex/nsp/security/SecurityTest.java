/*
 * Checks how SecurityProvider.provider() and Security.getSecurityContext() pick a provider: the
 * development provider answers when none is registered, one class named in a service file is used,
 * two are refused, and a class named by the development property must exist.
 * withRegisteredProviders serves that service file through a swapped context class loader, which
 * it restores in finally. The last test shows that a thread ticket hides the global ticket, but
 * only from its own thread.
 */
package dk.lansabex.nsp.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {

    /**
     * Public and static with an implicit no-argument constructor, so the service lookup can
     * instantiate it by class name; only its type matters.
     */
    public static class FirstProvider extends DevelopmentSecurityProvider {
    }

    public static class SecondProvider extends DevelopmentSecurityProvider {
    }

    @TempDir
    Path dir;

    @Test
    void withoutRegisteredProviderTheDevelopmentIdentitiesAnswer() {
        // Relies on no provider being registered and the development property being unset, so the
        // lookup falls back to the development provider.
        SecurityContext context = Security.getSecurityContext();

        assertTrue(context instanceof DevelopmentSecurityProvider);
        assertEquals("0102732379", context.getActingUser().get().getIdentifier());
        assertEquals(SecurityContext.Ticket.Federation.Development, context.getTicket().get().getFederation());
    }

    @Test
    void oneRegisteredProviderIsUsedAndTwoAreRefused() throws Exception {
        Object one = withRegisteredProviders(FirstProvider.class.getName());
        assertTrue(one instanceof FirstProvider);

        // The names go on separate lines because a service file lists one class per line.
        Object two = withRegisteredProviders(FirstProvider.class.getName() + "\n" + SecondProvider.class.getName());
        assertTrue(two instanceof IllegalStateException);
        assertTrue(((Exception) two).getMessage().startsWith("More than one Security Provider"));
    }

    @Test
    void providerNamedBySystemPropertyMustExist() {
        System.setProperty(SecurityProvider.DEVELOPMENT_PROVIDER_PROPERTY, "no.such.Provider");
        try {
            assertThrows(IllegalStateException.class, SecurityProvider::provider);
        } finally {
            System.clearProperty(SecurityProvider.DEVELOPMENT_PROVIDER_PROPERTY);
        }
    }

    @Test
    void threadValueWinsOverGlobalValue() throws Exception {
        DevelopmentSecurityProvider provider = new DevelopmentSecurityProvider();
        SecurityContext.Ticket ticket = provider.getTicket().get();
        // With the global ticket cleared, a new thread has no value of its own and nothing to fall
        // back on, so it sees an empty Optional.
        provider.setThreadTicket(ticket);
        provider.setGlobalTicket(null);
        try {
            AtomicReference<Optional<SecurityContext.Ticket>> seenElsewhere = new AtomicReference<>();
            Thread other = new Thread(() -> seenElsewhere.set(provider.getTicket()));
            other.start();
            other.join();

            assertSame(ticket, provider.getTicket().get());
            assertFalse(seenElsewhere.get().isPresent());
        } finally {
            provider.setGlobalTicket(ticket);
            provider.setThreadTicket(null);
        }
        assertSame(ticket, provider.getTicket().get());
    }

    /**
     * Runs the lookup with a context class loader whose service file names the given classes, and
     * returns the provider found or the exception thrown.
     */
    private Object withRegisteredProviders(String classNames) throws IOException {
        Path services = Files.writeString(dir.resolve("services"), classNames);
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                // Only the SecurityProvider service file is answered with the temporary file;
                // every other resource goes to the original loader.
                return name.equals("META-INF/services/" + SecurityProvider.class.getName())
                        ? Collections.enumeration(Collections.singleton(services.toUri().toURL()))
                        : super.getResources(name);
            }
        });
        try {
            return SecurityProvider.provider();
        } catch (IllegalStateException e) {
            return e;
        } finally {
            // Restoring the loader keeps the temporary service file out of later lookups on this
            // thread.
            Thread.currentThread().setContextClassLoader(original);
        }
    }
}
