/*
 * Tests that NspPropertiesService loads a named file from the directory set in the nsp.config.dir
 * system property and returns NspProperties over it. A static temporary directory is prepared once
 * before all tests. It holds one file with a string, a number, a non-numeric value and an
 * upper-case boolean, and both tests read that file.
 */
package dk.lansabex.nsp.accesshandler.api.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NspPropertiesServiceTest {

    @TempDir
    static Path configDir;

    @BeforeAll
    static void configDirectory() throws Exception {
        // read once, when NspConfigLoader is first used
        System.setProperty("nsp.config.dir", configDir.toString());
        Files.writeString(configDir.resolve("service.properties"),
                "url=http://localhost/x\ntimeout=30\nretries=many\nenabled=TRUE\n");
    }

    @Test
    void propertiesAreReadFromTheConfigDirectory() throws Exception {
        NspProperties properties = NspPropertiesService.getProperties("service.properties");

        assertEquals("http://localhost/x", properties.getString("url"));
        assertEquals(30, properties.getInt("timeout", 5));
        // TRUE counts as true because boolean parsing ignores case.
        assertTrue(properties.getBoolean("enabled", false));
        assertNull(properties.getString("missing"));
        assertEquals("fallback", properties.getString("missing", "fallback"));
    }

    @Test
    void missingOrUnparsableValuesGiveTheDefault() throws Exception {
        NspProperties properties = NspPropertiesService.getProperties("service.properties");
        // retries holds non-numeric text, so getInt falls back to 3, just as it does for a missing
        // key.
        assertEquals(3, properties.getInt("retries", 3));
        assertEquals(3, properties.getInt("missing", 3));

        // A file that does not exist gives an empty result rather than an error, so every lookup
        // returns its default or null.
        NspProperties absent = NspPropertiesService.getProperties("absent.properties");
        assertFalse(absent.getBoolean("enabled", false));
        assertNull(absent.getString("url"));
    }
}
