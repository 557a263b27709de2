/*
 * Builds signed OIO-IDWS citizen identity tokens and checks how an NSP security context derives
 * the acting user, the principal user, relations, ages and power-of-attorney privileges from them.
 * Each test first calls one or more add helpers, which lazily fill the subjectRelations or
 * basicPrivileges fields. It then calls createCitizenIdentityToken, which reads those fields at
 * build time, and wraps the token with createNspSecurityContext. The add calls must come before
 * the token is built. Error cases show that the context raises IllegalArgumentException only when
 * a user getter is invoked, not when the context is created.
 */
package dk.lansabex.nsp.accesshandler.security.oioidws;

import dk.nsp.test.idp.vault.RemoteCredentialVault;
import dk.lansabex.nsp.accesshandler.utils.KeystoreUtils;
import dk.lansabex.nsp.accesshandler.security.NspSecurityContext;
import dk.lansabex.nsp.accesshandler.security.SecurityProtocol;
import dk.lansabex.nsp.security.SecurityContext;
import dk.sosi.seal.OIOSAMLFactory;
import dk.sosi.seal.model.BasicPrivilegesDOMBuilder;
import dk.sosi.seal.model.CitizenIdentityToken;
import dk.sosi.seal.model.CitizenIdentityTokenBuilder;
import dk.sosi.seal.model.SubjectRelations11DomBuilder;
import dk.sosi.seal.model.SubjectRelations11Impl;
import dk.sosi.seal.vault.CredentialVault;

import java.io.StringWriter;
import java.net.URI;
import java.util.Date;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

/**
 * With JUnit Jupiter's default per-method lifecycle, each test runs on a fresh instance. So
 * subjectRelations and basicPrivileges start out null in every test, and relations added in one
 * test never leak into another.
 */
public class OioIdwsSecurityContextTest {

    /**
     * Signs the tokens. It is kept separate from the service consumer vault, whose certificate
     * becomes the token's holder-of-key.
     */
    private CredentialVault identityProviderVault;
    private CredentialVault serviceConsumerVault;
    /**
     * Stays null until an add relation helper runs. createCitizenIdentityToken then passes no
     * subject relations to the builder.
     */
    private SubjectRelations11Impl subjectRelations;
    /**
     * Stays null until addPowerOfAttorneyPrivileges runs, and is handed to the builder as is, null
     * included.
     */
    private BasicPrivilegesDOMBuilder basicPrivileges;
    private final String citizenIdentifier = "1111111112";
    private final String childIdentifier = "1111111114";
    /**
     * Passed into the parental relation and later compared against the principal user's age in
     * testParent.
     */
    private final int childAge = 12;
    private final String wardIdentifier = "1111111116";
    private final String principalIdentifier = "1111111118";
    private final String privilege = "Jeg må det hele";


    /**
     * Both vaults are rebuilt before every test, so each test signs with freshly loaded
     * credentials.
     */
    @BeforeEach
    public void setup() {
        identityProviderVault = new RemoteCredentialVault(URI.create(KeystoreUtils.testIdentityProviderKeystoreUrl()), KeystoreUtils.PASSWORD.toCharArray(), true);
        serviceConsumerVault = new RemoteCredentialVault(URI.create(KeystoreUtils.testServiceConsumerKeystoreUrl()), KeystoreUtils.PASSWORD.toCharArray(), true);
    }

    @Test
    public void testParent() throws TransformerException {
        // Only a parental relation is added, so the token carries exactly one subject relation and
        // no privileges.
        addParentalSubjectRelation(childIdentifier, childAge);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(citizenIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.ChildCustodyHolder::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(childIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Child::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
        // orElseThrow turns a missing age into a named AssertionError rather than a bare
        // NoSuchElementException. The value 12 given at creation must come back unchanged.
        Assertions.assertEquals(childAge, securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).orElseThrow(() -> new AssertionError("No age on child")).intValue());
    }


    @Test
    public void testGuardian() throws TransformerException {
        addGuardianSubjectRelation(wardIdentifier);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(citizenIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Guardian::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(wardIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Ward::equals).isPresent());
        Assertions.assertFalse(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
    }

    @Test
    @Disabled
    @SuppressWarnings("ConstantConditions")
    public void testParentAndGuardian() throws TransformerException {
        addParentalSubjectRelation(childIdentifier, childAge);
        addGuardianSubjectRelation(wardIdentifier);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        StringWriter stringWriter = new StringWriter();
        // Serialises the token DOM to standard output so the generated XML can be inspected, since
        // the two relations are written side by side.
        transformer.transform(new DOMSource(citizenIdentityToken.getDOM()), new StreamResult(stringWriter));
        System.out.println(stringWriter.toString());
        

        // Assertions.fail throws an assertion error, which this catch does not intercept. So the
        // test passes only if the getter itself throws IllegalArgumentException with the expected
        // message.
        try {
            Assertions.assertTrue(securityContext.getActingUser().isPresent());
            securityContext.getActingUser().ifPresent(SecurityContext.User::getCredentials);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("More than one Subjet Relation found in token", e.getMessage());
        }
    }

    @Test
    public void testPowerOfAttorney() throws TransformerException {
        // Only privileges are added, with no subject relation, so the acting user is expected to
        // be a proxy holder for principalIdentifier.
        addPowerOfAttorneyPrivileges(principalIdentifier, privilege);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);

        Assertions.assertTrue(securityContext.getTicket().isPresent());
        Assertions.assertTrue(securityContext.getTicket().get().isValid());
        Assertions.assertTrue(securityContext.getActingUser().map(SecurityContext.User::getIdentifier).filter(citizenIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.ProxyHolder::equals).isPresent());
        // The privilege set read from the acting user's credentials must contain the exact
        // privilege string that was registered.
        Assertions.assertTrue(securityContext.getActingUser().flatMap(SecurityContext.User::getCredentials).map(SecurityContext.User.Credentials::getPowerOfAttorneyPrivileges).filter(this::containsPrivilege).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).filter(principalIdentifier::equals).isPresent());
        Assertions.assertTrue(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getRelation).filter(SecurityContext.User.Relation.Principal::equals).isPresent());
        Assertions.assertFalse(securityContext.getPrincipalUser().flatMap(SecurityContext.User::getAge).isPresent());
    }

    @Test
    public void testParentAndPowerOfAttorney() throws TransformerException {
        // Mixing a subject relation with a power of attorney is expected to fail when the acting
        // user's relation is read, even though the acting user itself is present.
        addParentalSubjectRelation(childIdentifier, childAge);
        addPowerOfAttorneyPrivileges(principalIdentifier, privilege);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        try {
            Assertions.assertTrue(securityContext.getActingUser().isPresent());
            securityContext.getActingUser().ifPresent(SecurityContext.User::getRelation);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("Both Subjet Relation and Power of Attorney found in token", e.getMessage());
        }
    }

    @Test
    public void testPartlyGuardian() throws TransformerException {
        // PARTLY_WARD_CUSTODY_HOLDER is built like a guardian relation, but the context is
        // expected to reject it as an unknown relation type when the relation is resolved.
        addPartlyGuardianSubjectRelation(childIdentifier);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        try {
            Assertions.assertTrue(securityContext.getActingUser().isPresent());
            securityContext.getActingUser().ifPresent(SecurityContext.User::getRelation);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("Unknown Subject Relation Type: " + SubjectRelations11Impl.RelationType.PARTLY_WARD_CUSTODY_HOLDER, e.getMessage());
        }
    }

    @Test
    public void testMultiplePowerOfAttornies() throws TransformerException {
        // Two privilege entries with the same privilege string but different principal CPR
        // identifiers make the principal ambiguous. Resolving the acting user's relation is
        // expected to report more than one principal.
        addPowerOfAttorneyPrivileges(principalIdentifier, privilege);
        addPowerOfAttorneyPrivileges(childIdentifier, privilege);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        try {
            Assertions.assertTrue(securityContext.getActingUser().isPresent());
            securityContext.getActingUser().ifPresent(SecurityContext.User::getRelation);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("More than one principle citizen found", e.getMessage());
        }
    }


    @Test
    public void testNullChild() throws TransformerException {
        // A parental relation with a null child identifier still yields a present principal user.
        // The failure appears only when its identifier is read.
        addParentalSubjectRelation(null, childAge);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        try {
            Assertions.assertTrue(securityContext.getPrincipalUser().isPresent());
            securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).ifPresent(System.out::println);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("Could not find child/ward identifier", e.getMessage());
        }
    }


    @Test
    public void testEmptyPowerOfAttornies() throws TransformerException {
        // An empty principal makes the privilege key end right after the identifier prefix, so no
        // principal identifier can be extracted when it is read.
        addPowerOfAttorneyPrivileges("", privilege);
        CitizenIdentityToken citizenIdentityToken = createCitizenIdentityToken(citizenIdentifier);
        NspSecurityContext securityContext = createNspSecurityContext(citizenIdentityToken);
        try {
            Assertions.assertTrue(securityContext.getPrincipalUser().isPresent());
            securityContext.getPrincipalUser().map(SecurityContext.User::getIdentifier).ifPresent(System.out::println);
            Assertions.fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            Assertions.assertEquals("Could not find principle identifier", e.getMessage());
        }
    }

    /**
     * Fixes the federation to Test and the protocol to OIO-IDWS before attaching the token, so the
     * context parses the token as an OIO-IDWS citizen token in the test federation.
     */
    private static NspSecurityContext createNspSecurityContext(CitizenIdentityToken citizenIdentityToken) {
        NspSecurityContext securityContext = new NspSecurityContext();
        securityContext.setFederation(SecurityContext.Ticket.Federation.Test);
        securityContext.setSecurityProtocol(SecurityProtocol.OIO_IDWS);
        securityContext.setCitizenIdentityToken(citizenIdentityToken);
        return securityContext;
    }

    protected final CitizenIdentityToken createCitizenIdentityToken(String citizenIdentifier) {
        // The subject name ID values, recipient and audience are set only to let the builder
        // produce a token. None of the tests asserts on them.
        CitizenIdentityTokenBuilder identityTokenBuilder = new OIOSAMLFactory().createCitizenIdentityTokenBuilder();
        identityTokenBuilder.setSubjectNameID("Unused");
        identityTokenBuilder.setSubjectNameIDFormat("Unused");
        identityTokenBuilder.setCprNumberAttribute(citizenIdentifier);
        identityTokenBuilder.setRecipientURL("https://minlog");
        identityTokenBuilder.setAudienceRestriction("https://minlog");
        identityTokenBuilder.setHolderOfKeyCertificate(serviceConsumerVault.getSystemCredentialPair().getCertificate());
        identityTokenBuilder.setSigningVault(identityProviderVault);
        identityTokenBuilder.setPrivileges(basicPrivileges);
        // Wraps the collected relations in a DOM builder only when at least one was added, so
        // tests without relations pass null.
        identityTokenBuilder.setSubjectRelations(subjectRelations != null ? new SubjectRelations11DomBuilder(subjectRelations) : null);
        identityTokenBuilder.setBlurringInstructions(null);

        // The validity window runs from now until 10000 ms later, so the token stays valid for 10
        // seconds. Tests assert isValid immediately after building it, well within that window.
        Date notBefore = new Date();
        Date notOnOrAfter = new Date(System.currentTimeMillis() + 10000);
        // The issuer is this class's simple name, and the delivery deadline reuses the same expiry
        // as the token.
        return identityTokenBuilder
                .setNotBefore(notBefore)
                .setNotOnOrAfter(notOnOrAfter)
                .setDeliveryNotOnOrAfter(notOnOrAfter)
                .setIssuer(getClass().getSimpleName())
                .build();
    }


    /**
     * Creates the relations holder on first use and then appends, so calling it more than once in
     * a test builds a token with several relations.
     */
    private void addParentalSubjectRelation(String childIdentifier, int age) {
        if (subjectRelations == null) {
            subjectRelations = new SubjectRelations11Impl();
        }
        // The age argument is attached only to parental relations; the guardian variants below are
        // built without one.
        subjectRelations.addVerifiedRelation(new SubjectRelations11Impl.VerifiedRelation(SubjectRelations11Impl.RelationType.PARENTAL_CUSTODY_HOLDER, childIdentifier, SubjectRelations11Impl.PersonIDType.CPR, age));
    }

    private void addGuardianSubjectRelation(String wardIdentifier) {
        if (subjectRelations == null) {
            subjectRelations = new SubjectRelations11Impl();
        }
        subjectRelations.addVerifiedRelation(new SubjectRelations11Impl.VerifiedRelation(SubjectRelations11Impl.RelationType.WARD_CUSTODY_HOLDER, wardIdentifier, SubjectRelations11Impl.PersonIDType.CPR));
    }

    private void addPartlyGuardianSubjectRelation(String wardIdentifier) {
        if (subjectRelations == null) {
            subjectRelations = new SubjectRelations11Impl();
        }
        // Identical to addGuardianSubjectRelation except for the PARTLY_WARD_CUSTODY_HOLDER
        // relation type, which the context is expected to reject.
        subjectRelations.addVerifiedRelation(new SubjectRelations11Impl.VerifiedRelation(SubjectRelations11Impl.RelationType.PARTLY_WARD_CUSTODY_HOLDER, wardIdentifier, SubjectRelations11Impl.PersonIDType.CPR));
    }

    /**
     * Each call adds one privilege entry keyed by the principal's CPR number appended to the
     * act-through-procuration prefix. For example, 1111111118 gives a key ending in
     * cprNumberIdentifier:1111111118.
     */
    private void addPowerOfAttorneyPrivileges(String principalIdentifier, String privilege) {
        if (basicPrivileges == null) {
            basicPrivileges = new BasicPrivilegesDOMBuilder();
        }
        basicPrivileges.addPrivilege("urn:dk:healthcare:saml:actThroughProcurationBy:cprNumberIdentifier:" + principalIdentifier, privilege);
    }

    /**
     * Takes Set<?> so it can serve as a filter predicate on whatever set type
     * getPowerOfAttorneyPrivileges returns. It compares against the privilege field, not against a
     * parameter.
     */
    private boolean containsPrivilege(Set<?> privileges) {
        return privileges.contains(privilege);
    }
}
