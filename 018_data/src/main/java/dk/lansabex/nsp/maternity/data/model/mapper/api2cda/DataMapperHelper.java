/*
 * Builds CDA-generator inputs (names, addresses, performers, service actors) from CDA parse
 * results, API JSON models and the logged-in user's session, and marshals HL7 ClinicalDocuments to
 * DOM elements. The JAXB context is created once per class load and shared by all marshalling.
 * Instance methods depend on the injected SoresService for SOR lookups and on
 * RestEasySessionContext for the current user, so they only make sense inside a request. Static
 * helpers also create the bad-request ProblemDetailsException that the mappers throw for invalid
 * input.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.TelecomAddress;
import dk.lansabex.nsp.cdagenerator.maternity.common.Use;
import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.PersonName;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsExceptions;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RestEasySessionContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetailsInvalidparams;
import dk.lansabex.nsp.maternity.facade.common.model.UserAuthorization;
import dk.lansabex.nsp.maternity.facade.common.model.UserContext;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataMapperHelper {

    /**
     * 404 Could not find matching CPR
     */
    public static final String CPR_NOT_FOUND = "404CPR";

    /**
     * 404 Could not find matching episode of care
     */
    public static final String EPISODE_OF_CARE_NOT_FOUND = "404EpisodeOfCare";

    /**
     * 404 Could not find matching document id
     */
    public static final String DOCUMENT_ID_NOT_FOUND = "404DocumentId";

    /**
     * 404 Could not find matching version id
     */
    public static final String VERSION_NOT_FOUND = "404Version";
    /**
     * Shared by every getElement call. It is built once in the static block below, so a failing
     * JAXB setup makes the class itself fail to load.
     */
    private static JAXBContext jaxbContext;

    /**
     * Used only by mapLoginSorToServiceActor to resolve a login SOR code to an organization
     * entity.
     */
    SoresService soresService;
    static {
        try {
            jaxbContext = JAXBContext.newInstance(org.hl7.v3.ClinicalDocument.class);
        } catch (final JAXBException e) {
            throw new RuntimeException("Initialization Error", e);
        }
    }

    public DataMapperHelper(final SoresService soresService) {
        this.soresService = soresService;
    }

    public static JAXBContext getClinicalDocumentJaxbContext() {
        return jaxbContext;
    }

    /**
     * Marshals the document into a fresh, namespace-aware DOM document and returns its root
     * element. A marshaller is created on each call rather than stored, because JAXB marshallers
     * are not shared across threads. Any parser or JAXB failure is rethrown unchecked.
     */
    public static Element getElement(final org.hl7.v3.ClinicalDocument cda) {
        try {
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the HL7 namespaces on the marshalled elements.
            documentBuilderFactory.setNamespaceAware(true);
            final DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
            final Document document = db.newDocument();
            final Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.marshal(cda, document);
            return document.getDocumentElement();
        } catch (final Exception e) {
            throw new RuntimeException("Serializing jaxb to dom failed", e);
        }
    }

    /**
     * Only the first two address lines are kept; a third line or more is silently dropped, and
     * missing lines become null.
     */
    public static Address toAddress(final CDAUtils.CDAAddress cdaAddress) {
        if (cdaAddress != null) {
            final String streetAddressLine1 = cdaAddress.getAddressLines().size() > 0 ? cdaAddress.getAddressLines().get(0) : null;
            final String streetAddressLine2 = cdaAddress.getAddressLines().size() > 1 ? cdaAddress.getAddressLines().get(1) : null;
            return new Address(streetAddressLine1, streetAddressLine2, cdaAddress.getPostalCode(),
                    cdaAddress.getCity(), cdaAddress.getCountry());
        } else {
            return null;
        }
    }

    public static Name toName(final CDAUtils.CDAName cdaName) {
        if (cdaName != null) {
            // The first given name becomes the first name and the rest are joined as middle names.
            // For example, ["Anna", "Marie", "Sofie"] gives first "Anna" and middle "Marie Sofie";
            // an empty list gives null for both.
            final String firstName = cdaName.getGivenNames().size() > 0 ? cdaName.getGivenNames().get(0) : null;
            final String middleName = getMiddleNamesAsOneString(cdaName.getGivenNames());
            return new Name(firstName, middleName, cdaName.getFamilyName(), cdaName.getPrefixName());
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty string when there are fewer than two given names.
     */
    private static String getMiddleNamesAsOneString(final List<String> givenNames) {
        if (givenNames.size() > 1) {
            final List<String> middleNames = givenNames.subList(1, givenNames.size());
            return String.join(" ", middleNames);
        }
        return null;
    }

    /**
     * Unlike the CDA overload, all first names are joined into one space-separated string, and all
     * middle names into another.
     */
    public static Name toName(final PersonName jsonName) {
        if (jsonName != null) {
            return new Name(
                    String.join(" ", jsonName.getFirstNames()),
                    String.join(" ", jsonName.getMiddleNames()),
                    jsonName.getLastName(),
                    jsonName.getPrefixName());
        } else {
            return null;
        }
    }

    public static Name toName(final FSKData fskData) {
        if (fskData == null) {
            return null;
        }
        return toName(fskData.getName());
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw badRequest(...)". The
     * detail and invalid-params list are set on the exception's problem details.
     */
    public static ProblemDetailsException badRequest(final String detail, final List<ProblemDetailsInvalidparams> invalidParams) {
        final ProblemDetailsException problemDetailsException = ProblemDetailsExceptions.badRequest();
        problemDetailsException.getDetails().detail(detail).invalidParams(invalidParams);
        return problemDetailsException;
    }

    /**
     * A lookup I/O failure is reported as ResourceNotFoundException. An unknown SOR code for which
     * the service returns null yields a null actor instead.
     */
    public ServiceActor mapLoginSorToServiceActor(final String loginSor) throws ResourceNotFoundException {
        final SorEntity sorEntity;
        try {
            sorEntity = soresService.GetSorEntity(loginSor);
        } catch (final IOException e) {
            throw new ResourceNotFoundException("Could not look up SOR data for login", e);
        }
        return sorEntity != null ? new ServiceActor(sorEntity.getSorId(), sorEntity.getName()) : null;
    }

    public Performer getPerformerFromLogin(final String loginSor) {
        // The session user context is read again for each field. Without a logged-in user the
        // result is null, not a partial performer.
        if (RestEasySessionContext.getUserContextFromSession() != null) {
            return new Performer(
                    getName(RestEasySessionContext.getUserContextFromSession()),
                    loginSor,
                    "SOR",
                    RestEasySessionContext.getUserContextFromSession().getOrganizationName(),
                    new Address(
                            null,
                            null,
                            RestEasySessionContext.getUserContextFromSession().getPostalAddress(),
                            null,
                            "DK"
                    ),
                    null,
                    null,
                    new TelecomAddress(
                            RestEasySessionContext.getUserContextFromSession().getEmail(),
                            Use.WORK_PLACE
                    ),
                    getAuthCode(RestEasySessionContext.getUserContextFromSession(), Headers.getChosenRole())
            );
        } else {
            return null;
        }
    }

    /**
     * Returns the authorization code of the first eligible role whose education type equals the
     * chosen role and whose code is non-null. With no chosen role, or no eligible roles, it
     * returns null.
     */
    private String getAuthCode(final UserContext userContextFromSession, final String chosenRole) {
        if (chosenRole == null
                || userContextFromSession.getEligibleRoles() == null
                || userContextFromSession.getEligibleRoles().isEmpty()) {
            return null;
        }
        return userContextFromSession.getEligibleRoles().stream()
                .filter(ua -> Objects.equals(chosenRole, ua.getEducationType()) && ua.getAuthorizationCode() != null)
                .map(UserAuthorization::getAuthorizationCode)
                .findFirst()
                .orElse(null);
    }

    private Name getName(final UserContext userContext) {
        if (userContext == null){
            return null;
        }
        // The common name is split on single spaces, and every token but the last becomes the
        // first-name string. For example, "Anna Marie Hansen" gives "Anna Marie". A single token
        // such as "Anna" is kept whole by the limit of 1. The surname comes separately from
        // getSurName, not from the split.
        final String[] allNames = userContext.getCommonName().split(" ");
        final List<String> firstNames = Arrays.stream(allNames).limit(allNames.length > 1 ? allNames.length - 1 : 1).collect(Collectors.toList());
        return new Name(
                StringUtils.join(firstNames, " "),
                null,
                userContext.getSurName()
        );
    }

}
