/*
 * An Undertow servlet extension that, when a deployment is set up, wraps the deployment's inner
 * handler chain so every request passes through NspServletHandler before reaching the next
 * handler. The loggers are static, so a single ScheduledNspAccessLogger and a single
 * InstantNspAuditLogger are shared by every deployment this class installs on. Installation is
 * logged together with the package version.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.audit.InstantNspAuditLogger;
import dk.lansabex.nsp.accesshandler.audit.NspAuditLogger;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogger;
import dk.lansabex.nsp.accesshandler.log.ScheduledNspAccessLogger;

import io.undertow.server.HandlerWrapper;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.servlet.ServletExtension;
import io.undertow.servlet.api.DeploymentInfo;

import jakarta.servlet.ServletContext;

import java.util.logging.Logger;

public class NspServletExtension implements ServletExtension {

    /**
     * Named after NspServletHandler, so these messages appear under that handler's logger
     * category.
     */
    protected static final Logger LOG = Logger.getLogger(NspServletHandler.class.getName());

    protected final static NspAccessLogger NSP_ACCESS_LOGGER = new ScheduledNspAccessLogger();
    protected final static NspAuditLogger NSP_AUDIT_LOGGER = new InstantNspAuditLogger();

    @Override
    public void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext) {
        deploymentInfo.addInnerHandlerChainWrapper(new HandlerWrapper() {
            @Override
            public HttpHandler wrap(HttpHandler next) {
                // The "/" prefix matches every path. A new NspServletHandler is built each time
                // the chain is wrapped.
                return new PathHandler().addPrefixPath("/", new NspServletHandler(next, NSP_ACCESS_LOGGER, NSP_AUDIT_LOGGER));
            }
        });
        LOG.info("NSP AccessHandler "+getVersion()+" installed on " + deploymentInfo.getDisplayName() + " (" + deploymentInfo.getDeploymentName() + ")");
    }
    
    /**
     * Reads the package's specification and implementation versions, which are null when no
     * manifest supplies them, giving "vnull@null".
     */
    private String getVersion() {
        Package thisPackage = this.getClass().getPackage();
        return String.format("v%s@%s", thisPackage.getSpecificationVersion(), thisPackage.getImplementationVersion());
    }
}
