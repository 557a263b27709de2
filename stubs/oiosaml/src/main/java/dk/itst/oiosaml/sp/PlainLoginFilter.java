/*
 * Stand-in for the single sign-on filter of the OIOSAML service-provider library: a plain login.
 * Instead of sending the browser to an identity provider, the first request of an HTTP session
 * signs in its user, a midwife of Jordemoderkonsultationen Nordby, and every request of the session then finds
 * that user's assertion in UserAssertionHolder while it is served.
 *
 * The assertion carries the attributes a health professional's login gives: CPR number, names,
 * email, and the discovery endpoint reference (urn:liberty:disco:2006-08:DiscoveryEPR) whose
 * security token is the user's SOSI ID card: a saml:Assertion with the IDCardData, UserLog and
 * SystemLog attribute statements, valid for 24 hours and signed with this stand-in's issuer key
 * (idcard-issuer.p12, alias idcard-issuer).
 */
package dk.itst.oiosaml.sp;

import dk.sosi.seal.xml.XmlSignatures;
import dk.sosi.seal.xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every session signs in the same person from the fixed USER map, and the ID card is signed with
 * the key from a keystore on the classpath, whereas the OIOSAML filter takes each user's assertion
 * from the identity provider's response.
 */
public class PlainLoginFilter implements Filter {

    public static final String SESSION_ASSERTION = PlainLoginFilter.class.getName() + ".assertion";
    public static final String DISCOVERY_EPR = "urn:liberty:disco:2006-08:DiscoveryEPR";
    public static final String URI_FORMAT = "urn:oasis:names:tc:SAML:2.0:attrname-format:uri";

    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String WSA = "http://www.w3.org/2005/08/addressing";
    static final String DISCO = "urn:liberty:disco:2006-08";
    static final String SEC = "urn:liberty:security:2006-08";
    static final long ID_CARD_VALIDITY_MS = 24L * 60 * 60 * 1000;

    private static final Map<String, String> USER = Map.ofEntries(
            Map.entry("cpr", "0101701234"),
            Map.entry("givenName", "Jette"),
            Map.entry("surName", "Jordemoder"),
            Map.entry("email", "jette@jordemoder.invalid"),
            Map.entry("role", "Jordemoder"),
            Map.entry("occupation", "Jordemoder"),
            Map.entry("authorizationCode", "ZZ123"),
            Map.entry("careProviderId", "6071000016008"),
            Map.entry("careProviderIdFormat", "medcom:sorcode"),
            Map.entry("careProviderName", "Jordemoderkonsultationen Nordby"),
            Map.entry("itSystemName", "Maternity Web Facade"));

    private PrivateKey issuerKey;
    private X509Certificate issuerCertificate;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try (InputStream in = PlainLoginFilter.class.getResourceAsStream("/idcard-issuer.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, "stand-in".toCharArray());
            issuerKey = (PrivateKey) keyStore.getKey("idcard-issuer", "stand-in".toCharArray());
            issuerCertificate = (X509Certificate) keyStore.getCertificate("idcard-issuer");
        } catch (Exception e) {
            throw new ServletException("Could not read the ID card issuer key", e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        HttpSession session = ((HttpServletRequest) request).getSession();
        UserAssertion assertion = (UserAssertion) session.getAttribute(SESSION_ASSERTION);
        if (assertion == null) {
            assertion = login();
            session.setAttribute(SESSION_ASSERTION, assertion);
        }
        UserAssertionHolder.set(assertion);
        try {
            chain.doFilter(request, response);
        } finally {
            UserAssertionHolder.set(null);
        }
    }

    /** The user's assertion with a freshly issued ID card. */
    UserAssertion login() {
        return new UserAssertion(List.of(
                new UserAttribute("dk:gov:saml:attribute:CprNumberIdentifier", URI_FORMAT, USER.get("cpr")),
                new UserAttribute("urn:oid:2.5.4.3", URI_FORMAT, USER.get("givenName") + " " + USER.get("surName")),
                new UserAttribute("urn:oid:2.5.4.4", URI_FORMAT, USER.get("surName")),
                new UserAttribute("urn:oid:0.9.2342.19200300.100.1.3", URI_FORMAT, USER.get("email")),
                new UserAttribute(DISCOVERY_EPR, URI_FORMAT, XmlUtil.node2String(discoveryEndpointReference(), false, false))));
    }

    /** wsa:EndpointReference / wsa:Metadata / disco:SecurityContext / sec:Token / the ID card. */
    private Element discoveryEndpointReference() {
        Document document = newDocument();
        Element epr = (Element) document.appendChild(document.createElementNS(WSA, "wsa:EndpointReference"));
        add(epr, WSA, "wsa:Address", DISCO);
        Element securityContext = add(add(epr, WSA, "wsa:Metadata", null), DISCO, "disco:SecurityContext", null);
        add(securityContext, DISCO, "disco:SecurityMechID", "urn:liberty:security:2006-08:ClientTLS:SAMLV2");
        Element token = add(securityContext, SEC, "sec:Token", null);
        token.setAttribute("usage", "urn:liberty:security:tokenusage:2006-08:SecurityToken");
        Element idCard = idCard(token);
        XmlSignatures.signEnveloped(idCard, "id", null, issuerKey, issuerCertificate);
        return epr;
    }

    private Element idCard(Element parent) {
        Date now = new Date();
        Element assertion = add(parent, SAML, "saml:Assertion", null);
        assertion.setAttribute("id", "IDCard");
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", XmlUtil.toXMLTimeStamp(now, true));
        add(assertion, SAML, "saml:Issuer", issuerCertificate.getSubjectX500Principal().getName());
        Element nameID = add(add(assertion, SAML, "saml:Subject", null), SAML, "saml:NameID", USER.get("cpr"));
        nameID.setAttribute("Format", "medcom:cprnumber");
        Element conditions = add(assertion, SAML, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", XmlUtil.toXMLTimeStamp(now, true));
        conditions.setAttribute("NotOnOrAfter", XmlUtil.toXMLTimeStamp(new Date(now.getTime() + ID_CARD_VALIDITY_MS), true));

        Element idCardData = statement(assertion, "IDCardData");
        attribute(idCardData, "sosi:IDCardID", null, UUID.randomUUID().toString());
        attribute(idCardData, "sosi:IDCardVersion", null, "1.0.1");
        attribute(idCardData, "sosi:IDCardType", null, "user");
        attribute(idCardData, "sosi:AuthenticationLevel", null, "4");
        Element userLog = statement(assertion, "UserLog");
        attribute(userLog, "medcom:UserCivilRegistrationNumber", null, USER.get("cpr"));
        attribute(userLog, "medcom:UserGivenName", null, USER.get("givenName"));
        attribute(userLog, "medcom:UserSurName", null, USER.get("surName"));
        attribute(userLog, "medcom:UserEmailAddress", null, USER.get("email"));
        attribute(userLog, "medcom:UserRole", null, USER.get("role"));
        attribute(userLog, "medcom:UserOccupation", null, USER.get("occupation"));
        attribute(userLog, "medcom:UserAuthorizationCode", null, USER.get("authorizationCode"));
        Element systemLog = statement(assertion, "SystemLog");
        attribute(systemLog, "medcom:ITSystemName", null, USER.get("itSystemName"));
        attribute(systemLog, "medcom:CareProviderID", USER.get("careProviderIdFormat"), USER.get("careProviderId"));
        attribute(systemLog, "medcom:CareProviderName", null, USER.get("careProviderName"));
        return assertion;
    }

    private static Element statement(Element assertion, String id) {
        Element statement = add(assertion, SAML, "saml:AttributeStatement", null);
        statement.setAttribute("id", id);
        return statement;
    }

    private static void attribute(Element statement, String name, String nameFormat, String value) {
        Element attribute = add(statement, SAML, "saml:Attribute", null);
        attribute.setAttribute("Name", name);
        if (nameFormat != null) {
            attribute.setAttribute("NameFormat", nameFormat);
        }
        add(attribute, SAML, "saml:AttributeValue", value);
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML parser", e);
        }
    }

    private static Element add(Element parent, String namespace, String name, String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }

    @Override
    public void destroy() {
    }
}
