/*
 * Checks that one DgwsTicket can be used by many threads at once. The test takes a user ID card
 * and a SOSIFactory by reflection from the flow of a test SOAP client request and builds a single
 * ticket from them. It then runs 10000 tasks on 64 threads, each wrapping a randomly named element
 * in a request. Each task deserializes its request and checks it has a time-valid ID card and the
 * body it was given. Tasks return failures as AssertionError values, which the test rethrows.
 */
package dk.lansabex.nsp.accesshandler.security.dgws;

import dk.nsp.test.idp.EmployeeIdentities;
import dk.nsp.test.idp.NspSoapClient;
import dk.nsp.test.idp.flow.EmployeeIdentityFlow;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.model.UserIDCard;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DgwsTicketTest {

    /**
     * Set once in testThreadSafe before any task is submitted, then read by every task.
     */
    private DgwsTicket dgwsTicket;
    private DocumentBuilder builder;
    private SOSIFactory sosiFactory;

    @Test
    public void testThreadSafe() throws Exception {
        NspSoapClient nspSoapClient = NspSoapClient.builder().build();
        NspSoapClient.NspSoapRequest request = nspSoapClient
                .request(URI.create("http://nspop.dk"), "")
                .as(EmployeeIdentities.lægeCharlesBabbage());
        // The private fields "flow", "userIDCard" and "sosiFactory" are read by name, so renaming
        // them in the client classes makes this fail with NoSuchFieldException.
        Field flowField = request.getClass().getDeclaredField("flow");
        flowField.setAccessible(true);
        EmployeeIdentityFlow flow = (EmployeeIdentityFlow) flowField.get(request);
        Field userIDCardField = flow.getClass().getDeclaredField("userIDCard");
        userIDCardField.setAccessible(true);
        UserIDCard userIDCard = (UserIDCard) userIDCardField.get(flow);
        Field sosiFactoryField = flow.getClass().getDeclaredField("sosiFactory");
        sosiFactoryField.setAccessible(true);
        sosiFactory = (SOSIFactory) sosiFactoryField.get(flow);
        dgwsTicket = new DgwsTicket(SecurityContext.Ticket.Federation.Test, new Date(), userIDCard, sosiFactory, "flow");
        builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        ExecutorService pool = Executors.newFixedThreadPool(64);
        try {
            List<Future<AssertionError>> assertions = new LinkedList<>();
            for (int i=0; i < 10000; i++) {
                assertions.add(pool.submit(this::run));
            }

            // Futures are awaited in submission order; get blocks until each task ends, and the first
            // failure found is rethrown.
            for (Future<AssertionError> f : assertions)
                if (f.get() != null)
                    throw f.get();
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Catches only AssertionError; any other exception ends the task with a failure that get
     * reports as an ExecutionException.
     */
    private AssertionError run(){
        try {
            Document body = builder.newDocument();
            // A random element name per task lets the check below catch a request carrying another
            // thread's body.
            String name = random();
            body.appendChild(body.createElement(name));
            String requestString = (String) dgwsTicket.createRequestWithContext(body.getDocumentElement(), new Element[0]).get();
            Request request = sosiFactory.deserializeRequest(requestString);
            Assertions.assertNotNull(request.getIDCard());
            Assertions.assertTrue(request.getIDCard().isValidInTime());
            Assertions.assertEquals(name, request.getBody().getLocalName());
            return null;
        } catch(AssertionError e) {
            return e;
        }
    }

    private String random() {
        Random random = new Random();
        // Name length is 5 to 14, and letters run from 'a' to 'x' because nextInt(24) returns 0 to
        // 23.
        int length = 5 + random.nextInt(10);
        char[] name = new char[length];
        for (int i = 0; i < length; i++) {
            name[i] = (char)('a' + random.nextInt(24));
        }
        return new String(name);
    }
}
