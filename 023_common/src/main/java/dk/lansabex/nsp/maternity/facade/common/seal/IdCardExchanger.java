/*
 * Exchanges a user's OIOSAML assertion for a SOSI ID card at an STS. The constructor sets up the
 * JVM crypto provider and builds a SealContext from the application configuration. It then creates
 * a SOSIFactory from that context's federation and credential vault. The exchange method checks
 * the signing certificate and fills a request builder with the assertion, user codes and names
 * split by the SealContext. It sends the built request through the SealContext and turns a fault
 * response into a RuntimeException. The UserAssertion overload converts its input through the
 * SealContext and delegates.
 */
package dk.lansabex.nsp.maternity.facade.common.seal;

import dk.itst.oiosaml.sp.UserAssertion;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.IDCard;
import dk.sosi.seal.model.OIOSAMLAssertion;
import dk.sosi.seal.model.OIOSAMLAssertionToIDCardResponse;
import dk.sosi.seal.model.SignatureUtil;
import dk.sosi.seal.model.dombuilders.OIOSAMLAssertionToIDCardRequestDOMBuilder;
import dk.sosi.seal.vault.CredentialVaultException;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class IdCardExchanger {
    Logger logger = Logger.getLogger(IdCardExchanger.class);

    OIOSAMLFactory oioSamlFactory;
    SOSIFactory sosiFactory;
    /**
     * Shared by the constructor and both exchange methods; it supplies the credential vault, name
     * splitting, conversion, serialization and request sending.
     */
    public SealContext sealContext;

    public IdCardExchanger(AppConfiguration appConfiguration) throws IOException,
            UnrecoverableKeyException, CertificateException,
            NoSuchAlgorithmException, KeyStoreException,
            javax.security.cert.CertificateException {

        // The returned properties are handed to the SOSIFactory below, so this setup has to run
        // before that factory is built.
        Properties props = SignatureUtil.setupCryptoProviderForJVM();
        oioSamlFactory = new OIOSAMLFactory();

        // Must be created before the SOSIFactory, whose constructor reads this context's
        // federation and credential vault.
        sealContext = new SealContext(appConfiguration);

        this.sosiFactory = new SOSIFactory(sealContext.sosiFederation, sealContext.credentialVault, props);
    }

    /**
     * Exchange OIOSAMLAssertion to IDCard at the STS.

     * @param assertion
     * @param userAuthorizationCode User Authorization Code
     * @param userEducationCode Education code for user
     * @return IDCard from the STS response
     */
    public IDCard exchangeAssertionToIDCard(OIOSAMLAssertion assertion, String userAuthorizationCode, String userEducationCode) {
        logger.debug("Exchanging ID card, name=" + assertion.getCommonName() + ", authorizationCode=" + userAuthorizationCode + ", educationCode=" + userEducationCode);
        OIOSAMLAssertionToIDCardRequestDOMBuilder builder = oioSamlFactory.createOIOSAMLAssertionToIDCardRequestDOMBuilder();

        try {
            // Problems found with the system certificate are only logged and not rethrown, so the
            // request is still built and sent afterwards.
            sealContext.credentialVault.getSystemCredentialPair().getCertificate().checkValidity();
        } catch (CertificateExpiredException e) {
            logger.error("Signing vault is expired", e);
        } catch (CertificateNotYetValidException e) {
            logger.error("Signing vault is not yet valid", e);
        } catch (CredentialVaultException e) {
            logger.error("Error while checking validity of signing vault", e);
        }

        builder.setSigningVault( sealContext.credentialVault );
        builder.setOIOSAMLAssertion( assertion );
        builder.setITSystemName("Maternity Web Facade");
        builder.setUserAuthorizationCode( userAuthorizationCode );
        builder.setUserEducationCode( userEducationCode );

        // The single common name is split into given name and surname by SealContext helpers; the
        // splitting rule lives there.
        String myCommonName = assertion.getCommonName();
        builder.setUserGivenName(sealContext.extractGivenName(myCommonName));
        builder.setUserSurName(sealContext.extractSurname(myCommonName));

        Document request = builder.build();

        logger.debug("Exchange IDCard request: "+ XmlUtil.node2String(request, true, true));
        Document response = sealContext.sendTicketExchangeRequest(request);

        OIOSAMLAssertionToIDCardResponse stsResponse = new OIOSAMLAssertionToIDCardResponse(response);
        // On a fault, the request is serialized so it can be included in the exception message
        // with the fault actor, code and string. If that serialization fails, a separate
        // RuntimeException wrapping the serialization error is thrown instead.
        if (stsResponse.isFault()) {

            String requestPayload = null;
            try {
                requestPayload = sealContext.documentToString(request);
            } catch (Exception e) {
                throw new RuntimeException("Could not serialize ID card exchange request to string", e);
            }
            throw new RuntimeException("Got fault from STS. " +
                    stsResponse.getFaultActor() + " " +
                    stsResponse.getFaultCode() + " " +
                    stsResponse.getFaultString() + " " +
                    "request payload: " + requestPayload);
        }

        // Reached only when the STS response is not a fault.
        return stsResponse.getIDCard();
    }


    /**
     * Converts the UserAssertion into an OIOSAMLAssertion through the SealContext, then delegates
     * with the same codes. Conversion problems surface as the checked exceptions declared here.
     */
    public IDCard exchangeAssertionToIDCard(
            UserAssertion userAssertion, String userAuthorizationCode, String userEducationCode
    ) throws IOException, SAXException, ParserConfigurationException {
        return exchangeAssertionToIDCard(
                sealContext.convertToOioSAMLAssertion(userAssertion),
                userAuthorizationCode,
                userEducationCode
        );
    }

    /**
     * Returns the factory built in the constructor, which shares this exchanger's federation,
     * credential vault and crypto properties.
     */
    public SOSIFactory getSosiFactory() {
        return sosiFactory;
    }
}
