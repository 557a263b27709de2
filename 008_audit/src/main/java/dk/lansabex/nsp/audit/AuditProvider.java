package dk.lansabex.nsp.audit;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Abstract class that locate service implementations for AuditProvider classes
 */
public abstract class AuditProvider {

    private static final String DEVELOPMENT_PROVIDER = DevelopmentAuditProvider.class.getName();

    protected AuditProvider() {
    }

    /**
     * Combines all registered providers, or falls back to the development provider when none is registered.
     */
    @SuppressWarnings("unchecked")
    public static AuditProvider provider() {

        ServiceLoader<AuditProvider> loader = ServiceLoader.load(AuditProvider.class);

        Iterator<AuditProvider> it = loader.iterator();
        // Any registered provider suppresses the development fallback entirely, even if only one
        // is found.
        if (it.hasNext()) {
            return new CompoundAuditProvider(it);
        }

        try {
            // Loaded by name rather than constructed directly; failures surface as
            // IllegalStateException from provider().
            Class<?> clazz = Class.forName(DEVELOPMENT_PROVIDER);
            // Requires a public no-argument constructor; any constructor exception is wrapped by
            // the generic catch below.
            return (AuditProvider) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Provider " + DEVELOPMENT_PROVIDER + " not found", e);
        } catch (Exception e) {
            throw new IllegalStateException("Provider " + DEVELOPMENT_PROVIDER + " could not be instantiated: " + e, e);
        }

    }

    /**
     * Method for creating new AuditBuilder implementations
     * @return
     */
    public abstract AuditBuilder createBuilder();

}
