/*
 * Stand-in for the maternity folder SOAP service ("GMS", port type MaternityPortType of
 * http://jalrovel.dk/maternity/2020/11/), served over plain HTTP at a path of the caller's choice,
 * on a server of its own or on one shared with other SOAP stand-ins.
 *
 * It keeps in memory, per patient (the call context's patient id), the pregnancy courses and the
 * CDA documents it is sent: maternity cards (GSR), care plans (GCP), notes (PRVS) and
 * observations (CMR), each with its pregnancy course and, for notes and observations, the care
 * plan activity it belongs to. Patient master data (FSK documents) comes from a data file, as do
 * the care plan templates.
 *
 * - Get answers the documents the selector names: maternity cards (all, by pregnancy course, by
 *   document id), care plans (by course, with the notes and observations of the course and a
 *   reference from each to its activity; by document id), the FSK document (also with every card
 *   read that is not by document id), notes and observations by id, and pregnancy courses.
 *   Document ids match without regard to case. A read by a pregnancy course the patient does not
 *   have answers an ERROR instead.
 * - Create stores a document. It keeps the document's own id when that is a UUID not yet stored,
 *   else gives it a new one (written into the document); the id is answered. The pregnancy
 *   course must exist. A care plan created with a template gets that template's activities,
 *   planned from the template's weeks counted from the offset date.
 * - Put replaces the stored document of that id (the request's document identifier, else the
 *   document's own id) and counts its version number up; with a pregnancy course it closes the
 *   course.
 * - CreatePregnancyCourse opens a course for a patient of the data file.
 *
 * A patient can have blocked her data for named organisations (SOR codes of the caller): their
 * reads answer a BLOCKED error instead of the documents, unless the call overrides consent (break
 * the glass). A call without a caller SOR code is a citizen's: it must concern the person the
 * request's identity token names (saml:NameID in the SOAP header; the token is not checked).
 * Anything else the service cannot do is answered with a SOAP fault (HTTP 500).
 *
 * The data files are the classpath resources gms-patients.xml (patient elements with a cpr, an
 * optional blockedFor list of SOR codes, and the FSK ClinicalDocument) and careplan-templates.json
 * (template name to a list of activities: title, description, kind, fromWeek, toWeek), unless
 * other files are named.
 */
package dk.lansabex.stubs.gms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import dk.jalrovel.maternity._2020._11.ActivityReferenceType;
import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.CreatePregnancyCourseRequest;
import dk.jalrovel.maternity._2020._11.CreatePregnancyCourseResponse;
import dk.jalrovel.maternity._2020._11.DocumentIdType;
import dk.jalrovel.maternity._2020._11.ErrorCodeType;
import dk.jalrovel.maternity._2020._11.ErrorType;
import dk.jalrovel.maternity._2020._11.ErrorsType;
import dk.jalrovel.maternity._2020._11.MaternityPortType;
import dk.jalrovel.maternity._2020._11.PregnancyCourseType;
import dk.jalrovel.maternity._2020._11.ReferenceType;
import dk.jalrovel.maternity._2020._11.ReferencesType;
import dk.jalrovel.maternity._2020._11.TemplateType;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivity;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.CDAUtils;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.GSRParser;
import dk.lansabex.stubs.soap.SoapStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Author;
import org.w3._2011._03.ws_tra.Create;
import org.w3._2011._03.ws_tra.CreateResponse;
import org.w3._2011._03.ws_tra.Delete;
import org.w3._2011._03.ws_tra.DeleteResponse;
import org.w3._2011._03.ws_tra.Get;
import org.w3._2011._03.ws_tra.GetResponse;
import org.w3._2011._03.ws_tra.Put;
import org.w3._2011._03.ws_tra.PutResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GmsServer extends SoapStandIn<GmsServer> implements MaternityPortType {

    static final String HL7 = "urn:hl7-org:v3";
    private static final ZoneId ZONE = ZoneId.of("Europe/Copenhagen");
    private static final String UUID_PATTERN = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    enum Kind { MATERNITY_CARD, CARE_PLAN, NOTE, OBSERVATION }

    private static final class StoredDocument {
        Kind kind;
        String patientId;
        String pregnancy;
        String activity;
        String id;
        Element document;
    }

    private static final class Patient {
        final Element fsk;
        final Set<String> blockedFor;

        Patient(Element fsk, Set<String> blockedFor) {
            this.fsk = fsk;
            this.blockedFor = blockedFor;
        }
    }

    private final Map<String, Patient> patients;
    private final JsonNode templates;
    private final List<StoredDocument> documents = new ArrayList<>();
    private final Map<String, PregnancyCourseType> courses = new LinkedHashMap<>();
    private final Map<String, String> coursePatients = new LinkedHashMap<>();
    private final ThreadLocal<String> tokenSubject = new ThreadLocal<>();
    private final JAXBContext cda;

    private GmsServer(Map<String, Patient> patients, JsonNode templates) {
        super(dk.jalrovel.maternity._2020._11.ObjectFactory.class, org.w3._2011._03.ws_tra.ObjectFactory.class);
        this.patients = patients;
        this.templates = templates;
        try {
            cda = JAXBContext.newInstance(ClinicalDocument.class);
        } catch (JAXBException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the data files: file paths, or null for the classpath resources. */
    public static GmsServer fromDataFiles(Path patientsFile, Path templatesFile) throws IOException {
        Map<String, Patient> patients = new LinkedHashMap<>();
        try (InputStream in = patientsFile != null ? Files.newInputStream(patientsFile) : GmsServer.class.getResourceAsStream("/gms-patients.xml")) {
            Document file = builderFactory().newDocumentBuilder().parse(in);
            for (Node node = file.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element) || !"patient".equals(node.getLocalName())) {
                    continue;
                }
                Element patient = (Element) node;
                Element fsk = first(patient, HL7, "ClinicalDocument");
                Set<String> blockedFor = new HashSet<>(Arrays.asList(patient.getAttribute("blockedFor").trim().split("\\s+")));
                blockedFor.remove("");
                patients.put(patient.getAttribute("cpr"), new Patient(own(fsk), blockedFor));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read the patients file", e);
        }
        try (InputStream in = templatesFile != null ? Files.newInputStream(templatesFile) : GmsServer.class.getResourceAsStream("/careplan-templates.json")) {
            return new GmsServer(patients, new ObjectMapper().readTree(in));
        }
    }

    @Override
    public GmsServer register(HttpServer httpServer, String path) {
        httpServer.createContext(path, exchange -> serve(exchange, tokenSubject, GmsServer::nameId, this::dispatch));
        return this;
    }

    @Override
    public synchronized GetResponse getMaternity202011(Get request) {
        CallContextType context = request.getCallContext();
        String patientId = patient(context);
        GetResponse response = new GetResponse();
        GetResponse.Representation representation = new GetResponse.Representation();
        response.setRepresentation(representation);
        List<StoredDocument> found = new ArrayList<>();
        List<ReferenceType> references = new ArrayList<>();
        List<String> pregnancies = null;
        boolean withFsk = false;
        boolean documentRead = true;

        if (request.getMaternitycard() != null) {
            List<DocumentIdType> ids = request.getMaternitycard().getDocument();
            if (!ids.isEmpty()) {
                found.addAll(byIds(patientId, Kind.MATERNITY_CARD, ids));
            } else {
                pregnancies = request.getMaternitycard().getAll() != null ? null : request.getMaternitycard().getPregnancy();
                found.addAll(byCourses(patientId, Kind.MATERNITY_CARD, pregnancies));
                withFsk = true;
            }
        } else if (request.getMaternitycareplan() != null) {
            List<DocumentIdType> ids = request.getMaternitycareplan().getDocument();
            if (!ids.isEmpty()) {
                found.addAll(byIds(patientId, Kind.CARE_PLAN, ids));
            } else {
                pregnancies = request.getMaternitycareplan().getAll() != null ? null : request.getMaternitycareplan().getPregnancy();
                found.addAll(byCourses(patientId, Kind.CARE_PLAN, pregnancies));
                // The notes and observations of the course, each referenced from its activity.
                for (Kind kind : List.of(Kind.NOTE, Kind.OBSERVATION)) {
                    for (StoredDocument document : byCourses(patientId, kind, pregnancies)) {
                        found.add(document);
                        references.add(reference(document));
                    }
                }
            }
        } else if (request.getFsk() != null) {
            withFsk = true;
            documentRead = false;
        } else if (request.getNote() != null) {
            found.addAll(byIds(patientId, Kind.NOTE, request.getNote().getDocument()));
        } else if (request.getObservation() != null) {
            found.addAll(byIds(patientId, Kind.OBSERVATION, request.getObservation().getDocument()));
        } else if (request.getPregnancycourses() != null) {
            documentRead = false;
            String pregnancy = request.getPregnancycourses().getAll() != null ? null : request.getPregnancycourses().getPregnancy();
            courses.values().stream()
                    .filter(course -> patientId.equals(coursePatients.get(course.getPregnancyCourseIdentifier())))
                    .filter(course -> pregnancy == null || pregnancy.equalsIgnoreCase(course.getPregnancyCourseIdentifier()))
                    .forEach(representation.getPregnancycourse()::add);
        } else {
            throw new IllegalArgumentException("The request selects nothing");
        }

        Patient patient = patients.get(patientId);
        if (withFsk && patient != null) {
            representation.getAny().add(patient.fsk);
        }
        List<String> unknown = pregnancies == null ? List.of() : pregnancies.stream()
                .filter(pregnancy -> courses.keySet().stream().noneMatch(id -> id.equalsIgnoreCase(pregnancy) && patientId.equals(coursePatients.get(id))))
                .collect(Collectors.toList());
        if (!unknown.isEmpty()) {
            error(response, ErrorCodeType.ERROR, "No pregnancy course " + String.join(", ", unknown));
        } else if (documentRead && isBlocked(context, patient)) {
            error(response, ErrorCodeType.BLOCKED, "The patient has blocked her data for " + context.getCallerSor());
        } else {
            found.forEach(document -> representation.getAny().add(document.document));
            if (!references.isEmpty()) {
                response.setReferences(new ReferencesType());
                response.getReferences().getReference().addAll(references);
            }
        }
        return response;
    }

    private static void error(GetResponse response, ErrorCodeType code, String text) {
        ErrorType error = new ErrorType();
        error.setErrorCode(code);
        error.setErrorText(text);
        response.setErrors(new ErrorsType());
        response.getErrors().getError().add(error);
    }

    @Override
    public synchronized PutResponse putMaternity202011(Put request) {
        String patientId = patient(request.getCallContext());
        Put.Representation representation = request.getRepresentation();
        if (representation.getPregnancycourse() != null) {
            PregnancyCourseType sent = representation.getPregnancycourse();
            PregnancyCourseType course = course(patientId, sent.getPregnancyCourseIdentifier());
            course.setClosed(sent.getClosed());
            course.setClosedBySor(sent.getClosedBySor());
            return new PutResponse();
        }
        if (!(representation.getAny() instanceof Element)) {
            throw new IllegalArgumentException("The request carries no document");
        }
        Element sent = own((Element) representation.getAny());
        String id = request.getDocumentIdentifier() != null ? request.getDocumentIdentifier() : documentId(sent);
        StoredDocument stored = documents.stream()
                .filter(document -> document.patientId.equals(patientId) && document.id.equalsIgnoreCase(id))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No document " + id));
        setDocumentId(sent, stored.id);
        setVersion(sent, version(stored.document) + 1);
        stored.document = sent;
        return new PutResponse();
    }

    @Override
    public synchronized CreateResponse createMaternity202011(Create request) {
        String patientId = patient(request.getCallContext());
        if (request.getRepresentation() == null || !(request.getRepresentation().getAny() instanceof Element)) {
            throw new IllegalArgumentException("The request carries no document");
        }
        Element sent = own((Element) request.getRepresentation().getAny());
        StoredDocument document = new StoredDocument();
        document.patientId = patientId;
        if (request.getCreateMaternitycard() != null) {
            document.kind = Kind.MATERNITY_CARD;
            document.pregnancy = new GSRParser(parse(sent)).parseMaternityDataCard().getPregnancyCourseId();
        } else if (request.getCreateMaternitycareplan() != null) {
            document.kind = Kind.CARE_PLAN;
            document.pregnancy = request.getCreateMaternitycareplan().getPregnancy();
            TemplateType template = request.getCreateMaternitycareplan().getTemplate();
            if (template != null) {
                sent = withTemplate(sent, template);
            }
        } else if (request.getCreateNote() != null || request.getCreateObservation() != null) {
            ActivityReferenceType reference = request.getCreateNote() != null
                    ? request.getCreateNote().getActivityReference() : request.getCreateObservation().getActivityReference();
            document.kind = request.getCreateNote() != null ? Kind.NOTE : Kind.OBSERVATION;
            document.pregnancy = reference.getPregnancy();
            document.activity = reference.getActivity();
        } else {
            throw new IllegalArgumentException("The request says nothing of what to create");
        }
        course(patientId, document.pregnancy);

        String id = documentId(sent);
        boolean usable = id != null && id.matches(UUID_PATTERN) && documents.stream().noneMatch(d -> d.id.equalsIgnoreCase(id));
        document.id = usable ? id : UUID.randomUUID().toString();
        setDocumentId(sent, document.id);
        document.document = sent;
        documents.add(document);

        CreateResponse response = new CreateResponse();
        response.setResourceCreated(new CreateResponse.ResourceCreated());
        response.getResourceCreated().setDocument(new DocumentIdType());
        response.getResourceCreated().getDocument().setDocumentUniqueId(document.id);
        return response;
    }

    @Override
    public DeleteResponse deleteMaternity202011(Delete request) {
        throw new UnsupportedOperationException("Documents are not deleted");
    }

    @Override
    public synchronized CreatePregnancyCourseResponse createPregnancyCourse202011(CreatePregnancyCourseRequest request) {
        String patientId = request.getPersonIdentifier();
        String id = request.getPregnancyCourseIdentifier();
        if (!patients.containsKey(patientId)) {
            throw new IllegalArgumentException("No patient " + patientId);
        }
        if (id == null || courses.keySet().stream().anyMatch(id::equalsIgnoreCase)) {
            throw new IllegalArgumentException("The pregnancy course needs an identifier of its own");
        }
        PregnancyCourseType course = new PregnancyCourseType();
        course.setPregnancyCourseIdentifier(id);
        courses.put(id, course);
        coursePatients.put(id, patientId);
        CreatePregnancyCourseResponse response = new CreatePregnancyCourseResponse();
        response.setPregnancyCourseIdentifier(id);
        return response;
    }

    /**
     * The patient of the call; a citizen (no caller SOR code) may only concern herself.
     */
    private String patient(CallContextType context) {
        if (context == null || context.getPatientId() == null) {
            throw new IllegalArgumentException("The call context names no patient");
        }
        if (context.getCallerSor() == null && !context.getPatientId().equals(tokenSubject.get())) {
            throw new SecurityException("A citizen may only reach her own data");
        }
        return context.getPatientId();
    }

    private static boolean isBlocked(CallContextType context, Patient patient) {
        return patient != null && context.getCallerSor() != null && patient.blockedFor.contains(context.getCallerSor())
                && !Boolean.TRUE.equals(context.isConsentOverride());
    }

    private PregnancyCourseType course(String patientId, String pregnancy) {
        return courses.entrySet().stream()
                .filter(course -> course.getKey().equalsIgnoreCase(pregnancy) && patientId.equals(coursePatients.get(course.getKey())))
                .map(Map.Entry::getValue).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No pregnancy course " + pregnancy));
    }

    private List<StoredDocument> byIds(String patientId, Kind kind, List<DocumentIdType> ids) {
        return documents.stream()
                .filter(document -> document.patientId.equals(patientId) && document.kind == kind)
                .filter(document -> ids.stream().anyMatch(id -> document.id.equalsIgnoreCase(id.getDocumentUniqueId())))
                .collect(Collectors.toList());
    }

    /** The documents of those pregnancy courses, or of all the patient's when pregnancies is null. */
    private List<StoredDocument> byCourses(String patientId, Kind kind, List<String> pregnancies) {
        return documents.stream()
                .filter(document -> document.patientId.equals(patientId) && document.kind == kind)
                .filter(document -> pregnancies == null || pregnancies.stream().anyMatch(p -> p.equalsIgnoreCase(document.pregnancy)))
                .collect(Collectors.toList());
    }

    private static ReferenceType reference(StoredDocument document) {
        ReferenceType reference = new ReferenceType();
        reference.setDocumentId(document.id);
        reference.setActivityReference(new ActivityReferenceType());
        reference.getActivityReference().setPregnancy(document.pregnancy);
        reference.getActivityReference().setActivity(document.activity);
        return reference;
    }

    /**
     * Adds the template's activities to the care plan, planned in the weeks the template gives,
     * counted from the offset date, and written by the care plan's author.
     */
    private Element withTemplate(Element carePlan, TemplateType template) {
        JsonNode activities = templates.get(template.getTemplateName());
        if (activities == null) {
            throw new IllegalArgumentException("No care plan template " + template.getTemplateName());
        }
        ClinicalDocument document = parse(carePlan);
        POCDMT000040Author author = document.getAuthors().isEmpty() ? null : document.getAuthors().get(0);
        ServiceActor serviceActor = new ServiceActor(new GCPParser().parseMaternityDataCarePlan(document).getAuthorSor(),
                author == null || author.getAssignedAuthor() == null ? null : CDAUtils.getOrganizationName(author.getAssignedAuthor().getRepresentedOrganization()));
        XMLGregorianCalendar date = template.getOffsetDate();
        LocalDate offsetDate = LocalDate.of(date.getYear(), date.getMonth(), date.getDay());
        List<CarePlanActivity> planned = new ArrayList<>();
        for (JsonNode activity : activities) {
            planned.add(new CarePlanActivity()
                    .setActivityID(UUID.randomUUID().toString())
                    .setTitle(activity.path("title").asText(null))
                    .setDescription(activity.path("description").asText(null))
                    .setKind(activity.has("kind") ? CarePlanActivityKind.valueOf(activity.get("kind").asText()) : null)
                    .setStatus(RequestStatus.Active)
                    .setScheduledStart(offsetDate.plusWeeks(activity.path("fromWeek").asInt()).atStartOfDay(ZONE).toOffsetDateTime())
                    .setScheduledEnd(offsetDate.plusWeeks(activity.path("toWeek").asInt()).atStartOfDay(ZONE).toOffsetDateTime())
                    .setCreated(OffsetDateTime.now(ZONE))
                    .setAuthor(serviceActor));
        }
        new GCPClinicalDocumentMapper().addActivitiesToDocument(document, planned);
        try {
            Document result = builderFactory().newDocumentBuilder().newDocument();
            cda.createMarshaller().marshal(document, result);
            return own(result.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Could not write the care plan", e);
        }
    }

    private static ClinicalDocument parse(Element document) {
        try {
            return CDADocumentParser.parseCDADocumentFromDOM(document);
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Not a CDA document: " + e.getMessage());
        }
    }

    /** The document id: the extension of the ClinicalDocument's id. */
    private static String documentId(Element document) {
        Element id = child(document, "id");
        return id == null || !id.hasAttribute("extension") ? null : id.getAttribute("extension");
    }

    private static void setDocumentId(Element document, String value) {
        Element id = child(document, "id");
        if (id == null) {
            id = document.getOwnerDocument().createElementNS(HL7, "id");
            id.setAttribute("root", "1.2.208.184");
            document.insertBefore(id, child(document, "code"));
        }
        id.setAttribute("extension", value);
    }

    private static int version(Element document) {
        Element version = child(document, "versionNumber");
        return version == null ? 0 : Integer.parseInt(version.getAttribute("value"));
    }

    private static void setVersion(Element document, int value) {
        Element version = child(document, "versionNumber");
        if (version == null) {
            version = document.getOwnerDocument().createElementNS(HL7, "versionNumber");
            document.appendChild(version);
        }
        version.setAttribute("value", String.valueOf(value));
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && HL7.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * A copy of the document in a DOM of its own, its CDA elements without a prefix, as the
     * service answers them.
     */
    private static Element own(Element document) {
        try {
            Document copy = builderFactory().newDocumentBuilder().newDocument();
            Element element = (Element) copy.importNode(document, true);
            copy.appendChild(element);
            unprefix(element);
            return element;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void unprefix(Element element) {
        Element renamed = element;
        if (HL7.equals(element.getNamespaceURI()) && element.getPrefix() != null) {
            renamed = (Element) element.getOwnerDocument().renameNode(element, HL7, element.getLocalName());
        }
        for (Node node = renamed.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                unprefix((Element) node);
            }
        }
    }

    private Object dispatch(Object request) {
        if (request instanceof Get) {
            return getMaternity202011((Get) request);
        } else if (request instanceof Put) {
            return putMaternity202011((Put) request);
        } else if (request instanceof Create) {
            return createMaternity202011((Create) request);
        } else if (request instanceof Delete) {
            return deleteMaternity202011((Delete) request);
        } else if (request instanceof CreatePregnancyCourseRequest) {
            return createPregnancyCourse202011((CreatePregnancyCourseRequest) request);
        }
        throw new IllegalArgumentException("Unknown operation " + request.getClass().getSimpleName());
    }

    /** The person the identity token in the SOAP header names, or null. */
    private static String nameId(Document request) {
        Element nameId = first(first(request.getDocumentElement(), SOAP, "Header"), SAML, "NameID");
        return nameId == null ? null : nameId.getTextContent().trim();
    }
}
