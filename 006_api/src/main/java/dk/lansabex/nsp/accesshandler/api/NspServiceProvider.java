/*
 * Looks up implementations of a service type with java.util.ServiceLoader and the thread context
 * class loader, and returns the first one found or throws IllegalStateException.
 */
package dk.lansabex.nsp.accesshandler.api;

import java.util.Iterator;
import java.util.ServiceLoader;

public class NspServiceProvider<S> {
    
    private final ServiceLoader<S> loader;
    
    public NspServiceProvider(Class<S> serviceClass) {
        loader = ServiceLoader.load(serviceClass, Thread.currentThread().getContextClassLoader());
    }
    
    public static final <S> S getDefault(ServiceLoader<S> loader) {
        Iterator<S> iterator = loader.iterator();
        // Only the first provider in iteration order is used; any others are ignored.
        if (iterator.hasNext()) {
            return iterator.next();
        }
        throw new IllegalStateException(
                "An implementation could not be found by " + loader);
    }

    public final S getDefault() {
        return getDefault(loader);
    }
}
