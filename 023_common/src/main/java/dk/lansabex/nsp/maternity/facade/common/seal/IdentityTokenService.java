/*
 * Exchanges the caller's JWT, read from the Authorization header, for an OIOIDWS IdentityToken at
 * the SOSI STS. A request document is built and signed with the vault held by SealContext, then
 * posted through SealContext.jwt2IDWSRequest, and the response is parsed into an IdentityToken.
 * Each exchange that ends normally or with a RuntimeException writes one SLA log entry. Runtime
 * failures reach the caller as an unauthorized ProblemDetailsException.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.lansabex.nsp.maternity.facade.common.util.Logging;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.model.IdentityToken;
import dk.sosi.seal.model.JWTToIdentityTokenResponse;
import dk.sosi.seal.model.dombuilders.JWTToIdentityTokenRequestDOMBuilder;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

public class IdentityTokenService {
    private final Logger LOGGER = Logger.getLogger(IdentityTokenService.class);

    private final OIOSAMLFactory oiosamlFactory = new OIOSAMLFactory();
    private static final SlaLogger SLA_LOGGER = new SlaLogger("IdentityTokenService");
    @Autowired
    SealContext sealContext;
    /**
     * Audience written into every request that jwtToIdws builds.
     */
    private static final String AUDIENCE = "https://audience.nspop.dk/maternity/citizen";

    public IdentityTokenService(SealContext sealContext) {
        this.sealContext = sealContext;
    }

    public IdentityToken getIdwsToken() {
        return jwtToIdws(Headers.getAuthorizationHeader());
    }


    private IdentityToken jwtToIdws(String jwt) {
        JWTToIdentityTokenRequestDOMBuilder b = oiosamlFactory.createJWTToIdentityTokenRequestDOMBuilder();

        b.setJWTToken(jwt);
        b.setSigningVault(sealContext.getCredentialVault());
        b.setAudience(AUDIENCE);

        Document requestDoc = b.build();

        // Both clocks are read after the request is built, so the SLA entry covers only the STS
        // round trip and response parsing.
        long startNs = System.nanoTime();
        long startMs = System.currentTimeMillis();

        try {
            Document responseDoc = sealContext.jwt2IDWSRequest(requestDoc);

            JWTToIdentityTokenResponse r = oiosamlFactory.createJWTToIdentityTokenResponseModelBuilder().build(responseDoc);

            // A fault response is thrown inside the try, so it is logged as a failed SLA call and
            // wrapped just like a transport error.
            if (r.isFault()) {
                throw new RuntimeException("Sosi STS error response:" + r.getFaultString());
            }

            SLA_LOGGER.addSlaLog(RequestContext.getServletRequest(), startNs, startMs, null, RequestContext.getLogId(), "jwt2Idws");
            LOGGER.debug("Retrieved IdentityToken");
            return r.getIdentityToken();

        } catch (RuntimeException e) {
            SLA_LOGGER.addSlaLog(RequestContext.getServletRequest(), startNs, startMs, e, RequestContext.getLogId(), "jwt2Idws");
            // Only RuntimeException is caught here. Errors such as
            // TransformerFactoryConfigurationError pass through unwrapped and without an SLA
            // entry.
            throw getProblemDetailsException(e, "Kunne ikke veksle JWT til IDWS Token");
        }
    }

    private ProblemDetailsException getProblemDetailsException(Exception e, String logMessage) {
        String debugMessage = Logging.logExceptionAndCreateDebugMessage(LOGGER, e, logMessage);

        ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.unAuthorized(e);
        problemDetailsException.getDetails()
            .debugging(debugMessage)
            .detail(logMessage);
        return problemDetailsException;
    }
}
