/*
 * Loads the settings once, in the constructor, into a private Properties object and exposes each
 * setting through its own getter. Each getter returns the raw string, or null when the key is
 * absent. A file path in the system property takes precedence over the class path resource. The
 * property is read on every construction, so two instances can hold different settings.
 */
package dk.lansabex.nsp.maternity.cfg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The facade's settings, read once from one properties file: the file named by the system property
 * {@value #CONFIGURATION_FILE_PROPERTY}, else {@value #DEFAULT_RESOURCE} on the class path.
 */
public class AppConfiguration {

    public static final String CONFIGURATION_FILE_PROPERTY = "maternity.configuration";
    public static final String DEFAULT_RESOURCE = "maternity.properties";

    private final Properties properties = new Properties();

    public AppConfiguration() {
        String file = System.getProperty(CONFIGURATION_FILE_PROPERTY);
        // Try-with-resources closes whichever stream was opened. For a missing path,
        // FileInputStream throws FileNotFoundException, an IOException, so a bad named file
        // surfaces as UncheckedIOException and there is no fall-back to the class path resource.
        try (InputStream in = file != null ? new FileInputStream(file)
                : AppConfiguration.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            // This exception is not an IOException, so it passes the catch below unwrapped.
            if (in == null) {
                throw new IllegalStateException("No configuration found: " + DEFAULT_RESOURCE);
            }
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read configuration " + file, e);
        }
    }

    /**
     * Every getter goes through here, and none of them applies a default.
     */
    private String get(String key) {
        return properties.getProperty(key);
    }

    public String getMaternityServiceUrl() {
        return get("maternityServiceUrl");
    }

    public String getPdfServiceUrl() {
        return get("pdfServiceUrl");
    }

    public String getClientStateServiceUrl() {
        return get("clientStateServiceUrl");
    }

    public String getSoresUrl() {
        return get("soresUrl");
    }

    public String getSOSISTSUrl() {
        return get("sosiStsUrl");
    }

    public String keystorePath() {
        return get("keystorePath");
    }

    public String getKeystorePassword() {
        return get("keystorePassword");
    }

    public String getKeystoreAlias() {
        return get("keystoreAlias");
    }

    public String getContextJwtSecret() {
        return get("contextJwtSecret");
    }

    public String getCarePlanTemplateForDoctor() {
        return get("carePlanTemplateForDoctor");
    }

    public String getCarePlanTemplateForRegion() {
        return get("carePlanTemplateForRegion");
    }

    /**
     * The SOR codes of the institution owners that are regions, comma-separated in the file.
     */
    public Set<String> getRegionInstitutionOwners() {
        // Splits on commas, trims each part and drops empty ones, so "111, 222 ," gives {111, 222}
        // and a missing key gives an empty set. The text is parsed again on every call, duplicates
        // collapse, and the set has no order.
        return Arrays.stream(properties.getProperty("regionInstitutionOwners", "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    public String getJiraUrl() {
        return get("jiraUrl");
    }

    public String getJiraUser() {
        return get("jiraUser");
    }

    public String getJiraApiKey() {
        return get("jiraApiKey");
    }

    public String getJiraProjectIdentifier() {
        return get("jiraProjectIdentifier");
    }

    public String getJiraFeedbackIssueId() {
        return get("jiraFeedbackIssueId");
    }

    public String getJiraIOSComponentId() {
        return get("jiraIOSComponentId");
    }

    public String getJiraAndroidComponentId() {
        return get("jiraAndroidComponentId");
    }

    public String getJiraWebComponentId() {
        return get("jiraWebComponentId");
    }
}
