/*
 * Checks two conversion rules. CDAUtils.readDate keeps a written UTC offset and otherwise uses
 * Copenhagen's offset for that date. TimeFormatter derives a birth date from a ten-digit
 * identifier and marks a non-numeric one with the NI null flavor.
 */
package dk.lansabex.nsp.maternity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.lansabex.nsp.cdagenerator.maternity.common.TimeFormatter;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.hl7.v3.ObjectFactory;
import org.junit.jupiter.api.Test;

class CdaRulesTest {

    @Test
    void readDateTakesTheOffsetOrCopenhagenTime() {
        assertEquals(OffsetDateTime.of(2024, 1, 15, 10, 30, 0, 0, ZoneOffset.ofHours(1)), CDAUtils.readDate("20240115103000+0100"));
        // Input with no seconds still parses and keeps its -05:00 offset.
        assertEquals(OffsetDateTime.of(2024, 7, 1, 8, 0, 0, 0, ZoneOffset.ofHours(-5)), CDAUtils.readDate("202407010800-0500"));
        // A date alone becomes midnight with +02:00, the Copenhagen zone's summer offset.
        assertEquals(OffsetDateTime.of(2024, 7, 1, 0, 0, 0, 0, ZoneOffset.ofHours(2)), CDAUtils.readDate("20240701"));
        assertNull(CDAUtils.readDate(null));
    }

    @Test
    void birthTimeFromCprUsesTheCenturyDigit() {
        var formatter = new TimeFormatter(new ObjectFactory(), "yyyyMMddHHmmssZ", "yyyyMMdd", ZoneId.of("Europe/Copenhagen"));
        assertEquals("19900101", formatter.createBirthTimeFromIdentifier("0101901234").getValue());
        assertEquals("20050203", formatter.createBirthTimeFromIdentifier("0302054321").getValue());
        // The year digits match the first case, but a different seventh digit selects an earlier
        // century.
        assertEquals("18600203", formatter.createBirthTimeFromIdentifier("0302605321").getValue());
        assertTrue(formatter.createBirthTimeFromIdentifier("abc").getNullFlavors().contains("NI"));
    }
}
