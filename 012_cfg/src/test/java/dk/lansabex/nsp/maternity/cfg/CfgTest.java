/*
 * Tests the configuration module: AppConfiguration reading from the class path resource and from a
 * named file, log4j being set up from a named file, and the SLA line's format and level. Each test
 * that sets a system property clears it in finally, because system properties are process-wide and
 * the code under test reads them. The SLA test attaches a capturing appender to the sla category
 * for the duration of the calls only.
 */
package dk.lansabex.nsp.maternity.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfgTest {

    @TempDir
    Path dir;

    @Test
    void settingsComeFromTheClasspathFileOrTheNamedFile() throws Exception {
        // Relies on a test resource on the class path whose service URL points at localhost.
        assertTrue(new AppConfiguration().getMaternityServiceUrl().startsWith("http://localhost:"));

        Path file = Files.writeString(dir.resolve("app.properties"),
                "soresUrl=http://localhost:9/sores\nkeystorePath=other.jks\nregionInstitutionOwners=111, 222 ,\n");
        System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
        try {
            AppConfiguration configuration = new AppConfiguration();
            assertEquals("http://localhost:9/sores", configuration.getSoresUrl());
            assertEquals("other.jks", configuration.keystorePath());
            assertEquals(Set.of("111", "222"), configuration.getRegionInstitutionOwners());

            // A path that does not exist makes construction fail with UncheckedIOException rather
            // than fall back to the class path resource.
            System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, dir.resolve("missing").toString());
            assertThrows(UncheckedIOException.class, AppConfiguration::new);
        } finally {
            System.clearProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY);
        }
    }

    @Test
    void loggingIsConfiguredFromTheNamedFile() throws Exception {
        Path file = Files.writeString(dir.resolve("log4j.properties"),
                "log4j.rootLogger=WARN\nlog4j.logger.dk.lansabex=DEBUG\n");
        System.setProperty(Log4JConfigurator.CONFIGURATION_FILE_PROPERTY, file.toString());
        try {
            // A null servlet event is passed; the test expects this initializer to apply the named
            // log4j file.
            new ConfigurationInitializer().contextInitialized(null);
        } finally {
            System.clearProperty(Log4JConfigurator.CONFIGURATION_FILE_PROPERTY);
        }
        // The levels come from the file: WARN for the root logger and DEBUG for the dk.lansabex
        // logger.
        assertEquals(Level.WARN, Logger.getRootLogger().getLevel());
        assertEquals(Level.DEBUG, Logger.getLogger("dk.lansabex").getLevel());

        // Without the system property, the configurator resets log4j and uses the class path
        // resource, or else a basic console set-up. The test expects the root logger back at INFO.
        new Log4JConfigurator().configure();
        assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
    }

    @Test
    void slaLineNamesCallOperationLogIdDurationAndOutcome() {
        List<LoggingEvent> events = new ArrayList<>();
        // Collects events in a list instead of writing them, so that their messages and levels can
        // be inspected. Returning false from requiresLayout means no layout has to be set.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender is added to the sla category only and removed in finally, so it collects no
        // events from other tests.
        Logger.getLogger(SlaLogger.CATEGORY).addAppender(appender);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getRequestURI()).thenReturn("/maternity/v1/datacards");
        try {
            SlaLogger slaLogger = new SlaLogger("MaternityFolderDGWSClient");
            slaLogger.addSlaLog(request, System.nanoTime(), System.currentTimeMillis(), null, "log-1", "getMaternityCardDocuments");
            // This overload has no request, operation or log id, so the line carries null for each
            // of them and ends with the exception's toString.
            slaLogger.addSlaLog(null, System.nanoTime(), System.currentTimeMillis(), new IllegalStateException("down"));
        } finally {
            Logger.getLogger(SlaLogger.CATEGORY).removeAppender(appender);
        }

        String ok = events.get(0).getRenderedMessage();
        assertTrue(ok.startsWith("name=MaternityFolderDGWSClient operation=getMaternityCardDocuments logId=log-1 "
                + "path=GET /maternity/v1/datacards start="), ok);
        // The regular expression checks only that the duration is digits, because its value
        // depends on timing.
        assertTrue(ok.matches(".* durationMs=\\d+ outcome=OK"), ok);
        assertEquals(Level.INFO, events.get(0).getLevel());
        assertTrue(events.get(1).getRenderedMessage().endsWith("outcome=FAILED java.lang.IllegalStateException: down"));
        assertEquals(Level.WARN, events.get(1).getLevel());
    }
}
