/*
 * Tests IdentityTokenService.getIdwsToken against a local STS server that is started once for the
 * class at port 0, with a SealContext whose STS URL points at the port read back from the server.
 * Each test passes a bearer header through RequestContext as a request filter and then asks for
 * the token. A JWT with a subject yields an identity token for that subject. One without a subject
 * is refused with a 401 problem.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.stubs.sts.StsServer;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.IdentityToken;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The citizen's bearer JWT exchanged for an identity token at the STS stand-in. */
class IdentityTokenServiceTest {

    private static StsServer sts;
    private static SealContext sealContext;
    private final RequestContext requestContext = new RequestContext();

    @BeforeAll
    static void start() throws Exception {
        sts = new StsServer().start(0, "/sts");
        // The anonymous subclass overrides only the STS URL, so every other setting comes from
        // AppConfiguration itself.
        sealContext = new SealContext(new AppConfiguration() {
            @Override
            public String getSOSISTSUrl() {
                return "http://localhost:" + sts.getPort() + "/sts";
            }
        });
    }

    @AfterAll
    static void stop() {
        sts.stop();
    }

    @AfterEach
    void endRequest() throws Exception {
        // Runs RequestContext's two-argument filter with null contexts after each test, as the end
        // of the request that request() began.
        requestContext.filter(null, null);
    }

    /**
     * Only the Authorization header is stubbed on the mocked request, and the request filter reads
     * it from there.
     */
    private void request(String authorization) throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString("Authorization")).thenReturn(authorization);
        requestContext.filter(request);
    }

    @Test
    void exchangesTheBearerJwtForAnIdentityTokenOfItsSubject() throws Exception {
        // Signed with an HMAC key. The test then expects the CPR inside the identity token to
        // equal this subject.
        request("Bearer " + JWT.create().withSubject("0101804321").sign(Algorithm.HMAC256("app-secret")));

        IdentityToken token = new IdentityTokenService(sealContext).getIdwsToken();

        assertEquals("0101804321", new CitizenIdentityToken(token.getDOM().getDocumentElement(), true).getCpr());
        assertEquals("https://audience.nspop.dk/maternity/citizen", token.getAudienceRestriction());
        // The facade's own certificate is the holder-of-key it must sign its IDWS calls with.
        assertArrayEquals(sealContext.getCredentialVault().getSystemCredentialPair().getCertificate().getEncoded(), token.getToken());
        assertEquals("Maternity Facade Test", token.getITSystemName());
    }

    @Test
    void aRefusedExchangeIsUnauthorized() throws Exception {
        // The token carries an issuer but no subject, and the test expects the exchange to be
        // refused with the Danish detail text.
        request("Bearer " + JWT.create().withIssuer("no subject").sign(Algorithm.HMAC256("app-secret")));

        ProblemDetailsException e = assertThrows(ProblemDetailsException.class, () -> new IdentityTokenService(sealContext).getIdwsToken());

        assertEquals(401, e.getDetails().getStatus());
        assertEquals("Kunne ikke veksle JWT til IDWS Token", e.getDetails().getDetail());
    }
}
