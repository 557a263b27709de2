/*
 * Gives tests the access logger the extension shares between deployments, so they can flush it.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.log.NspAccessLogger;

public class NspServletExtensionAccessor {

    public static NspAccessLogger scheduledNspAccessLogger() {
        return NspServletExtension.NSP_ACCESS_LOGGER;
    }
}
