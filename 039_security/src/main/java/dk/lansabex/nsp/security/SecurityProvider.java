/*
 * Locates the single SecurityProvider implementation that supplies security contexts, first
 * through ServiceLoader registrations and then through a class name from a system property. Each
 * call to provider() repeats the lookup and builds a new instance, and subclasses only need to
 * implement getSecurityContext().
 */
package dk.lansabex.nsp.security;

import java.util.Iterator;
import java.util.ServiceLoader;

public abstract class SecurityProvider {

    /**
     * Read only when no ServiceLoader registration exists, and names a class to load reflectively.
     */
    public static final String DEVELOPMENT_PROVIDER_PROPERTY = "dk.lansabex.nsp.security.provider";

    protected SecurityProvider() {
    }

    public static SecurityProvider provider() {
        // check the service loader path for classes implementing SecurityProvider:
        final ServiceLoader<SecurityProvider> loader = ServiceLoader.load(SecurityProvider.class);
        final Iterator<SecurityProvider> it = loader.iterator();
        if (it.hasNext()) {
            final SecurityProvider provider = it.next();
            // if there are more than one, fail hard. dangerous.
            if (it.hasNext()) {
                // The message lists every registered provider, the first one included, one per
                // tab-indented line.
                final StringBuilder sb = new StringBuilder();
                sb.append('\t').append(provider).append('\n');
                while (it.hasNext()) {
                    sb.append('\t').append(it.next()).append('\n');
                }
                throw new IllegalStateException("More than one Security Provider on classpath: \n" + sb);
            }
            return provider;
        }
        // if no service provider, use system property:
        final String developmentProviderClassname = System.getProperty(DEVELOPMENT_PROVIDER_PROPERTY,
                DevelopmentSecurityProvider.class.getName());
        try {
            final Class<?> clazz = Class.forName(developmentProviderClassname);
            // Needs a no-argument constructor, and a class that is not a SecurityProvider fails
            // the cast and lands in the generic catch below.
            return (SecurityProvider) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Provider " + developmentProviderClassname + " not found", e);
        } catch (Exception e) {
            throw new IllegalStateException("Provider " + developmentProviderClassname + " could not be instantiated: " + e, e);
        }
    }

    public abstract SecurityContext getSecurityContext();
}
