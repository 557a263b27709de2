/*
 * Tests SoresService against a local SORES server built from its bundled data file and started
 * once for the class at port 0. A helper builds a service with only the SORES URL overridden, so
 * each test picks the path. The path /sores reaches the server; /elsewhere, a path the server was
 * not started on, must end in a RuntimeException. The lookup test covers single and list lookups
 * by SOR id, lookup by ydernummer, and a name search with and without a second argument.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.stubs.sores.SoresServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The three SOR lookups against the SORES stand-in and its bundled SOR data. */
class SoresServiceTest {

    private static SoresServer sores;

    @BeforeAll
    static void start() throws Exception {
        sores = SoresServer.fromDataFile(null).start(0, "/sores");
    }

    @AfterAll
    static void stop() {
        sores.stop();
    }

    private static SoresService service(String path) throws Exception {
        return new SoresService(new AppConfiguration() {
            @Override
            public String getSoresUrl() {
                return "http://localhost:" + sores.getPort() + path;
            }
        });
    }

    @Test
    void looksUpEntitiesBySorIdProviderAndName() throws Exception {
        SoresService service = service("/sores");

        SorEntity clinic = service.GetSorEntity("6071000016008");
        assertEquals("Jordemoderkonsultationen Nordby", clinic.getName());
        assertEquals("6011000016008", clinic.getInstitutionOwnerSorId());
        // An unknown id is answered with an empty entity, which the mapper drops.
        assertNull(service.GetSorEntity("999"));
        // The list lookup keeps only known entities, so of 999 and 6071000016008 only the latter
        // comes back.
        assertEquals(List.of("6071000016008"), service.GetSorEntity(List.of("999", "6071000016008")).stream()
                .map(SorEntity::getSorId).collect(Collectors.toList()));

        assertEquals("4081000016003", service.lookupByYdernummer("012345").get(0).getSorId());

        // A name search for Nordby with a null second argument returns three entities and reports
        // no further records.
        ReponseLookUp lookUp = service.sorLookupGet("Nordby", null);
        assertEquals(3, lookUp.getEntities().size());
        assertFalse(lookUp.isAdditionalRecordsExist());
        assertEquals(List.of("4091000016009"), service.sorLookupGet("sydby", "87654321").getEntities().stream()
                .map(SorEntity::getSorId).collect(Collectors.toList()));
    }

    @Test
    void nonSuccessStatusIsAnError() throws Exception {
        assertThrows(RuntimeException.class, () -> service("/elsewhere").GetSorEntity("6071000016008"));
    }
}
