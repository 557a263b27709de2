/*
 * Abstract JUnit base that starts a fresh embedded Undertow server on localhost:8080 before each
 * test and stops it after. prepareServer builds a servlet deployment named test at context /myapp
 * and lets the subclass fill it through handleDeployment. It then deploys and starts the
 * deployment and serves its handler under the /myapp prefix.
 */
package dk.lansabex.nsp.accesshandler.integration;

import dk.lansabex.nsp.accesshandler.utils.TestHelper;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.PathHandler;
import io.undertow.servlet.ServletExtension;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base class for starting Undertow instance with extension that will add servlets and filters.
 *
 */
public abstract class NspServletHandlerIntegrationTest implements ServletExtension
{
    /**
     * Held between prepareServer and resetServer, so the instance started for a test is the same
     * one stopped after it.
     */
    private Undertow server;

    private DeploymentManager manager;

    @BeforeEach
    public void prepareServer() throws ServletException {
        final DeploymentInfo webAppDeployment = Servlets.deployment().
            // set deployment name
                                                            setDeploymentName("test");

        // use the test class loader for the deployment
        webAppDeployment.setClassLoader(getClass().getClassLoader());
        webAppDeployment.setContextPath("/myapp");
        // let the subclass add its servlets and filters
        handleDeployment(webAppDeployment, null);

        // add deployment to the servlet container
        final DeploymentManager manager = Servlets.defaultContainer().addDeployment(webAppDeployment);

        manager.deploy();
        // start returns the deployment's root handler, which is mounted below so that requests to
        // /myapp/... reach the servlets and filters.
        final HttpHandler handler = manager.start();
        this.manager = manager;

        final PathHandler path = Handlers.path().addPrefixPath("/myapp", handler);
        final Undertow server = Undertow.builder().addHttpListener(8080, "localhost").setHandler(path).build();
        server.start();
        this.server = server;
    }

    @BeforeAll
    public static void setupInitialContextFactory() {
        TestHelper.setupInitialContextFactory();
    }

    @AfterAll
    public static void restoreInitialContextFactory()
    {
        TestHelper.restoreInitialContextFactory();
    }

    @AfterEach
    public void resetServer()
    {
        // Stopping the server after every test frees port 8080, which the next prepareServer binds
        // again.
        this.server.stop();
        final DeploymentInfo deploymentInfo = this.manager.getDeployment().getDeploymentInfo();
        try {
            this.manager.stop();
        } catch (final ServletException e) {
            throw new IllegalStateException(e);
        }
        this.manager.undeploy();
        Servlets.defaultContainer().removeDeployment(deploymentInfo);
    }

    /**
     * Called once per test before deployment; the context argument is always null here, so
     * implementations must configure everything through deploymentInfo.
     */
    public abstract void handleDeployment(DeploymentInfo deploymentInfo, ServletContext servletContext);
}
