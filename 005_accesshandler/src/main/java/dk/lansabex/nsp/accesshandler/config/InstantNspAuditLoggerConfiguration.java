/*
 * Reads the required audit.properties and supplies a log category prefix, with a default when the
 * logCategoryPrefix key is absent.
 */
package dk.lansabex.nsp.accesshandler.config;

public class InstantNspAuditLoggerConfiguration extends Configuration {

    public InstantNspAuditLoggerConfiguration() {
        super("audit.properties");
    }

    public String getLogCategoryPrefix() {
        return getProperties().getProperty("logCategoryPrefix", "dk.lansabex.nsp.audit.log");
    }
}
