package dk.lansabex.nsp.maternity.cfg;

import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j for the web application: from the file named by the system property
 * {@value #CONFIGURATION_FILE_PROPERTY}, else {@value #DEFAULT_RESOURCE} on the class path, else
 * a plain console set-up.
 */
public class Log4JConfigurator {

    public static final String CONFIGURATION_FILE_PROPERTY = "maternity.log4j.configuration";
    public static final String DEFAULT_RESOURCE = "maternity-log4j.properties";

    public void configure() {
        String file = System.getProperty(CONFIGURATION_FILE_PROPERTY);
        URL resource = Log4JConfigurator.class.getClassLoader().getResource(DEFAULT_RESOURCE);
        LogManager.resetConfiguration();
        if (file != null) {
            PropertyConfigurator.configure(file);
        } else if (resource != null) {
            PropertyConfigurator.configure(resource);
        } else {
            BasicConfigurator.configure();
        }
    }
}
