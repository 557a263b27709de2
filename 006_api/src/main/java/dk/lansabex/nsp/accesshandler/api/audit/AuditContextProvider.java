/*
 * Looks up AuditContext implementations through the context class loader of the thread that
 * creates this provider, and returns the first one found.
 */
package dk.lansabex.nsp.accesshandler.api.audit;

import dk.lansabex.nsp.accesshandler.api.NspServiceProvider;

import java.util.ServiceLoader;

public class AuditContextProvider {

    private ServiceLoader<AuditContext> loader =
            ServiceLoader.load(AuditContext.class, Thread.currentThread().getContextClassLoader());

    public AuditContext getInstance() {
      return NspServiceProvider.getDefault(loader);
    }

}
