/*
 * Checks that AuditContextProvider, with this stub module on the class path, hands out an
 * AuditContextStub that prints one line for each call. System.out is swapped for a buffer only
 * around the call and restored in finally, so a failing call cannot leave standard output
 * captured.
 */
package dk.lansabex.nsp.accesshandler.apistub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import dk.lansabex.nsp.accesshandler.api.audit.AuditContext;
import dk.lansabex.nsp.accesshandler.api.audit.AuditContextProvider;

class AuditContextStubTest {

    @Test
    void providerFindsTheStubWhichPrintsEachCall() {
        AuditContext context = new AuditContextProvider().getInstance();
        assertTrue(context instanceof AuditContextStub);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            context.addQueryParameter("cpr", "0102732379");
        } finally {
            System.setOut(out);
        }
        assertEquals("Queryparameter: cpr=0102732379", printed.toString().trim());
    }
}
