package dk.lansabex.nsp.accesshandler.api.properties;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Both methods return null rather than throwing when no configuration directory is set or the file
 * is absent.
 */
public interface NspConfigLoader {
    
    /**
     * Shared instance; its configuration directory is resolved once, from system properties read
     * when this interface is initialised.
     */
    public static final NspConfigLoader INSTANCE = new NspConfigLoaderImpl();

    /**
     * Opens an InputStream for the file named <code>resourcePath</code> using the
     * NSP-configuration directory for application.
     *
     * @param resourcePath
     * @param servletContext
     *
     * @return an InputStream for the named resource or null
     *
     * @throws FileNotFoundException
     */
    InputStream open(String resourcePath, ServletContext servletContext) throws FileNotFoundException;
    
    /**
     * Opens an InputStream for the file named <code>resourcePath</code> using the
     * NSP-configuration directory.
     *
     * @param resourcePath
     * @return an InputStream for the named resource or null
     * @throws FileNotFoundException
     */
    InputStream openDefault(String resourcePath) throws FileNotFoundException;
    
}
