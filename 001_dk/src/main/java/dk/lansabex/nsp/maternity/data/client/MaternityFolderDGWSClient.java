/*
 * Wraps a CXF-generated SOAP port for maternity data. It builds Get, Create and Put requests for
 * maternity cards, care plans, FSK, notes (resume), observations and pregnancy courses. Most
 * requests carry a call context built from the current request's headers, and the constructor
 * attaches a DGWSInterceptor to every outgoing message on the port. Each port call is timed, and
 * an SLA entry is written only when the call returns; any exception inside a call's try block is
 * passed through wrapException. Get responses are reduced to their ClinicalDocument elements, plus
 * any references and errors.
 */
package dk.lansabex.nsp.maternity.data.client;

import static dk.lansabex.nsp.maternity.data.util.ExceptionHandling.wrapException;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.facade.common.Constants;
import dk.lansabex.nsp.maternity.facade.common.cxf.DGWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.jalrovel.maternity._2020._11.ActivityReferenceType;
import dk.jalrovel.maternity._2020._11.CallContextType;
import dk.jalrovel.maternity._2020._11.CreateMaternitycardType;
import dk.jalrovel.maternity._2020._11.CreateMaternitycareplanType;
import dk.jalrovel.maternity._2020._11.CreateNoteType;
import dk.jalrovel.maternity._2020._11.CreateObservationType;
import dk.jalrovel.maternity._2020._11.CreatePregnancyCourseRequest;
import dk.jalrovel.maternity._2020._11.DocumentIdType;
import dk.jalrovel.maternity._2020._11.ErrorType;
import dk.jalrovel.maternity._2020._11.FskType;
import dk.jalrovel.maternity._2020._11.MaternityPortType;
import dk.jalrovel.maternity._2020._11.MaternitycardType;
import dk.jalrovel.maternity._2020._11.MaternitycareplanType;
import dk.jalrovel.maternity._2020._11.NoteType;
import dk.jalrovel.maternity._2020._11.ObservationType;
import dk.jalrovel.maternity._2020._11.PregnancyCourseType;
import dk.jalrovel.maternity._2020._11.PregnancyCoursesType;
import dk.jalrovel.maternity._2020._11.ReferenceType;
import dk.jalrovel.maternity._2020._11.TemplateType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.w3._2011._03.ws_tra.Create;
import org.w3._2011._03.ws_tra.CreateResponse;
import org.w3._2011._03.ws_tra.Get;
import org.w3._2011._03.ws_tra.GetResponse;
import org.w3._2011._03.ws_tra.Put;
import org.w3c.dom.Element;

public class MaternityFolderDGWSClient implements MaternityFolderClient {
    private final Logger LOGGER = Logger.getLogger(MaternityFolderDGWSClient.class);
    /**
     * Generated port proxy that every method sends through. The constructor changes this proxy's
     * outbound chain rather than a copy of it.
     */
    private final MaternityPortType maternityPortType;
    /**
     * Named after this class. Every successful port call adds one entry labelled with its
     * operation name, such as "put" or "getResume".
     */
    private final SlaLogger slaLogger = new SlaLogger("MaternityFolderDGWSClient");

    /**
     * The interceptor is added to the outbound chain of the CXF client behind the proxy, so every
     * message sent through this port object passes through it, including messages sent by other
     * holders of the same proxy. Building a second client over the same proxy adds a second
     * interceptor.
     */
    public MaternityFolderDGWSClient(MaternityPortType maternityPortType, IDCardService idCardService, SealContext sealContext) {
        LOGGER.debug("Creating MaternityFolderDGWSClient");
        Client cxfClient = ClientProxy.getClient(maternityPortType);
        cxfClient.getOutInterceptors().add(new DGWSInterceptor(sealContext, idCardService));
        this.maternityPortType = maternityPortType;
    }

    @Override
    public CDADocumentsResponse callGetAllMaternityCards() {
        // An empty All element is the selector here, in place of the pregnancy or document entries
        // that the other card lookups fill in.
        MaternitycardType maternitycardType = new MaternitycardType();
        maternitycardType.setAll(new MaternitycardType.All());
        return getMaternityCardDocuments(maternitycardType);
    }

    @Override
    public CDADocumentsResponse callGetMaternityCardsByEpisodeOfCare(String episodeOfCareId) {
        MaternitycardType maternitycardType = new MaternitycardType();
        // The generated getter returns the request's own list, so this add puts one pregnancy
        // filter entry on the request.
        maternitycardType.getPregnancy().add(episodeOfCareId);
        return getMaternityCardDocuments(maternitycardType);
    }

    @Override
    public Element callGetSpecificMaternityCardDocument(String documentId) {
        // The id is lowercased before it is sent, so ids that differ only in case give the same
        // request; the error message below also shows the lowercased id. A null id fails here with
        // a NullPointerException before any request is sent.
        documentId = documentId.toLowerCase();
        MaternitycardType maternitycardType = new MaternitycardType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentId);
        maternitycardType.getDocument().add(documentIdType);

        List<Element> clinicalDocuments = getMaternityCardDocuments(maternitycardType).getCdaDocuments();
        // Exactly one match is required. Zero or several matches both throw
        // IllegalArgumentException, and because this is outside any try block it is not passed
        // through wrapException. The care plan lookup behaves differently: it returns the first of
        // several.
        if (clinicalDocuments.size() == 1) {
            return clinicalDocuments.get(0);
        }
        throw new IllegalArgumentException("No document found for documentId " + documentId);
    }

    /**
     * Shared by the card lookups. It adds a fresh call context and the given selector to a Get,
     * sends it, records timing, and converts the response.
     */
    private CDADocumentsResponse getMaternityCardDocuments(MaternitycardType maternitycardType) {
        Get request = new Get();
        var callContextType = getCallContext();
        request.setCallContext(callContextType);
        request.setMaternitycard(maternitycardType);

        try {
            LOGGER.debug("Retrieving Data from GMS");
            // nanoTime gives the elapsed duration and currentTimeMillis gives the wall-clock
            // start; both go to addSlaLog. If the port call throws, the SLA line is skipped, so
            // failed calls leave no SLA entry.
            long startNS = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    startNS, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getMaternityCardDocuments");
            LOGGER.debug("Retrieved Data from GMS");
            // The conversion is inside the try block, so a failure while reading the response,
            // such as a missing representation, is also wrapped as "Could not retrieve documents".
            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    /**
     * Missing reference or error containers become empty lists, so callers can iterate without
     * null checks. The document list comes from getCDAElements, which expects a representation to
     * be present.
     */
    private CDADocumentsResponse getCdaDocumentsResponse(GetResponse getResponse) {
        List<Element> clinicalDocuments = getCDAElements(getResponse);
        List<ReferenceType> references = getResponse.getReferences() == null ? Collections.emptyList() : getResponse.getReferences().getReference();
        List<ErrorType> errors = getResponse.getErrors() == null ? Collections.emptyList() : getResponse.getErrors().getError();
        return new CDADocumentsResponse(clinicalDocuments, references, errors);
    }

    @Override
    public void callPutMaternityCard(Element clinicalDocument) {
        // A null id means no documentIdentifier is set. The Put carries only the document and the
        // call context.
        callPut(clinicalDocument, null);
    }

    @Override
    public void callCreateMaternityCard(Element newClinicalDocument) {
        CallContextType callContextType = getCallContext();

        Create createRequest = new Create();
        createRequest.setCallContext(callContextType);
        Create.Representation representation = new Create.Representation();
        representation.setAny(newClinicalDocument);
        createRequest.setRepresentation(representation);
        // The empty CreateMaternitycardType selects the card branch of the Create request; none of
        // its fields are set.
        createRequest.setCreateMaternitycard(new CreateMaternitycardType());

        try {
            LOGGER.debug("Creating new document with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            // The Create response is discarded, so callers get no id back for a new card.
            maternityPortType.createMaternity202011(createRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "createMaternityCard");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not create documents");
        }
    }

    @Override
    public String callCreateCarePlan(Element newClinicalDocument, String pregnancyCourseId, String templateName, LocalDate offsetDate) {
        CallContextType callContextType = getCallContext();
        Create createRequest = new Create();
        createRequest.setCallContext(callContextType);
        Create.Representation representation = new Create.Representation();
        representation.setAny(newClinicalDocument);
        createRequest.setRepresentation(representation);
        CreateMaternitycareplanType createMaternitycareplan = new CreateMaternitycareplanType();
        createMaternitycareplan.setPregnancy(pregnancyCourseId);
        TemplateType template = null;
        // If either value is null, template stays null and the request is sent with no template.
        // No error is raised for a name without a date or a date without a name.
        if (templateName != null && offsetDate != null) {
            try {
                template = new TemplateType();
                template.setTemplateName(templateName);
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                // The offset date is taken as midnight in Constants.ZONE_ID, at that date's own
                // offset, and converted to epoch milliseconds. The calendar itself keeps the JVM
                // default time zone, so the XML value carries that zone's offset for the same instant.
                gregorianCalendar.setTimeInMillis(offsetDate.atStartOfDay(Constants.ZONE_ID).toInstant().toEpochMilli());
                // A new DatatypeFactory is obtained on each call. Its checked
                // DatatypeConfigurationException is wrapped here with its own message, before any
                // request is sent.
                XMLGregorianCalendar xmlGregorianCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
                template.setOffsetDate(xmlGregorianCalendar);
                LOGGER.debug(String.format("Setting TemplateType - name: %s offsetDate: %s", templateName, offsetDate));
            } catch (DatatypeConfigurationException e) {
                throw wrapException(LOGGER, e, "Could not convert date for request");
            }
        }
        // Called in both cases, so a null template is set explicitly when no template was built.
        createMaternitycareplan.setTemplate(template);
        createRequest.setCreateMaternitycareplan(createMaternitycareplan);
        try {
            LOGGER.debug("Creating new Careplan Document with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            CreateResponse createResponse = maternityPortType.createMaternity202011(createRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "createCarePlan");
            LOGGER.debug("Created new Careplan Document with GMS");
            // Reads a chain of getters on the response. If the response has no created resource or
            // document, the resulting NullPointerException is caught below and wrapped as "Could
            // not create documents".
            return createResponse.getResourceCreated().getDocument().getDocumentUniqueId();
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not create documents");
        }
    }

    @Override
    public CDADocumentsResponse callGetCarePlansByEpisodeOfCare(String episodeOfCareId) {
        MaternitycareplanType maternitycareplanType = new MaternitycareplanType();
        // One pregnancy id becomes one filter entry on the care plan selector.
        maternitycareplanType.getPregnancy().add(episodeOfCareId);
        return getMaternityCareplanDocuments(maternitycareplanType);
    }

    /**
     * Same steps as getMaternityCardDocuments, but with the care plan selector and its own SLA
     * label.
     */
    private CDADocumentsResponse getMaternityCareplanDocuments(MaternitycareplanType maternitycareplanType) {
        Get request = new Get();
        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);
        request.setMaternitycareplan(maternitycareplanType);

        try {
            LOGGER.debug("Retrieving Data from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getMaternityCareplanDocuments");
            LOGGER.debug("retrieved Data from GMS");
            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public void callPutCarePlan(Element clinicalDocument) {
        callPut(clinicalDocument, null);
    }

    /**
     * Shared by the card, care plan, resume and observation updates. The card and care plan
     * updates pass a null id, so no documentIdentifier is set; resume and observation updates pass
     * theirs. The id is sent as given, without the lowercasing that the lookups apply.
     */
    private void callPut(Element clinicalDocument, String documentUniqueId) {
        CallContextType callContextType = getCallContext();

        Put putRequest = new Put();
        putRequest.setCallContext(callContextType);
        Put.Representation representation = new Put.Representation();
        representation.setAny(clinicalDocument);
        putRequest.setRepresentation(representation);
        if (documentUniqueId != null) {
            putRequest.setDocumentIdentifier(documentUniqueId);
        }

        try {
            LOGGER.debug("Saving document with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            maternityPortType.putMaternity202011(putRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "put");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not save documents");
        }
    }

    @Override
    public Element callGetSpecificMaternityCarePlanDocument(String documentId) {
        // Lowercased the same way as the card lookup. A null id throws a NullPointerException
        // before any request is sent.
        documentId = documentId.toLowerCase();
        MaternitycareplanType maternitycareplanType = new MaternitycareplanType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentId);
        maternitycareplanType.getDocument().add(documentIdType);
        List<Element> maternityCareplanDocuments = getMaternityCareplanDocuments(maternitycareplanType).getCdaDocuments();
        // Only an empty result is rejected, with an unwrapped IllegalArgumentException. If several
        // care plans come back, the first in response order is returned without any error.
        if (maternityCareplanDocuments.isEmpty()) {
            throw new IllegalArgumentException("No CarePlan found for documentId " + documentId);
        }
        return maternityCareplanDocuments.get(0);
    }

    @Override
    public CDADocumentsResponse callGetFSK() {
        Get request = new Get();
        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);
        FskType fsk = new FskType();
        fsk.setAll(new FskType.All());
        request.setFsk(fsk);

        try {
            LOGGER.debug("Retrieving Data from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "callGetFSK");
            LOGGER.debug("retrieved Data from GMS");
            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public void callCreateResume(Element clinicalDocument, String episodeOfCareId, String activityId) {
        // The note is tied to an activity through a reference that pairs the pregnancy id with the
        // activity id. Neither value is checked before the request is sent.
        Create createRequest = new Create();
        createRequest.setCallContext(getCallContext());
        Create.Representation representation = new Create.Representation();
        representation.setAny(clinicalDocument);
        createRequest.setRepresentation(representation);
        CreateNoteType createNote = new CreateNoteType();
        ActivityReferenceType activityReference = new ActivityReferenceType();
        activityReference.setPregnancy(episodeOfCareId);
        activityReference.setActivity(activityId);
        createNote.setActivityReference(activityReference);
        createRequest.setCreateNote(createNote);


        try {
            LOGGER.debug("Creating resume document with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            // The response is not read, so the caller does not learn the id of the new note.
            maternityPortType.createMaternity202011(createRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "createResume");
            LOGGER.debug("Created resume document with GMS");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not create document");
        }
    }

    @Override
    public Element callGetResume(String documentUniqueId) {
        // This lowercasing is outside the try block, so a null id escapes as a plain
        // NullPointerException rather than through wrapException.
        documentUniqueId = documentUniqueId.toLowerCase();
        Get request = new Get();
        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);
        NoteType noteType = new NoteType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentUniqueId);
        noteType.getDocument().add(documentIdType);
        request.setNote(noteType);

        try {
            LOGGER.debug("Retrieving Data from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getResume");
            List<Element> clinicalDocuments = getCDAElements(getResponse);
            if (clinicalDocuments.isEmpty()) {
                // This is thrown inside the try block, so the catch below sends it through
                // wrapException like any other failure. What the caller finally sees is decided
                // there.
                throw new ResourceNotFoundException(String.format("Document with id %s could not be found", documentUniqueId));
            }
            // Only the first ClinicalDocument is returned when several come back.
            return clinicalDocuments.get(0);
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public void callUpdateResume(Element clinicalDocument, String documentUniqueId) {
        // Updating a note goes through the shared Put with its document identifier set.
        callPut(clinicalDocument, documentUniqueId);
    }

    @Override
    public void callCreateObservation(Element clinicalDocument, String episodeOfCareId, String activityId) {
        // Same request shape as callCreateResume, but the activity reference is placed on a
        // CreateObservationType.
        Create createRequest = new Create();
        createRequest.setCallContext(getCallContext());
        Create.Representation representation = new Create.Representation();
        representation.setAny(clinicalDocument);
        createRequest.setRepresentation(representation);
        CreateObservationType createObservation = new CreateObservationType();
        ActivityReferenceType activityReference = new ActivityReferenceType();
        activityReference.setPregnancy(episodeOfCareId);
        activityReference.setActivity(activityId);
        createObservation.setActivityReference(activityReference);
        createRequest.setCreateObservation(createObservation);


        try {
            LOGGER.debug("Creating observation document with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            maternityPortType.createMaternity202011(createRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "createObservation");
            LOGGER.debug("Created observation document with GMS");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not create document");
        }
    }

    @Override
    public Element callGetObservation(String documentUniqueId) {
        documentUniqueId = documentUniqueId.toLowerCase();
        Get request = new Get();
        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);
        ObservationType observationType = new ObservationType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentUniqueId);
        observationType.getDocument().add(documentIdType);
        request.setObservation(observationType);

        try {
            LOGGER.debug("Retrieving Data from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getObservation");
            List<Element> clinicalDocuments = getCDAElements(getResponse);
            if (clinicalDocuments.isEmpty()) {
                throw new ResourceNotFoundException(String.format("Document with id %s could not be found", documentUniqueId));
            }
            return clinicalDocuments.get(0);
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public void callUpdateObservation(Element clinicalDocument, String documentUniqueId) {
        // Updating an observation also goes through the shared Put with its identifier set.
        callPut(clinicalDocument, documentUniqueId);
    }

    @Override
    public void callCreatePregnancyCourse(String episodeOfCareId) {
        try {
            CreatePregnancyCourseRequest createPregnancyCourseRequest = new CreatePregnancyCourseRequest();
            // The timestamp is taken inside the try block, so a DatatypeConfigurationException
            // from it is wrapped as "Could not create pregnancy course".
            createPregnancyCourseRequest.setCreated(getNowAsXmlGregorianCalendar());
            createPregnancyCourseRequest.setCreatedBySor(Headers.getSor());
            createPregnancyCourseRequest.setPersonIdentifier(Headers.getPatientIdentifier());
            createPregnancyCourseRequest.setPregnancyCourseIdentifier(episodeOfCareId);
            LOGGER.debug("Creating pregnancy course with GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            maternityPortType.createPregnancyCourse202011(createPregnancyCourseRequest);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "createPregnancyCourse");
            LOGGER.debug("Created pregnancy course with GMS");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not create pregnancy course");
        }

    }

    /**
     * A new GregorianCalendar holds the current instant in the JVM default time zone. The XML
     * value therefore carries that zone's offset, unlike the care plan offset date, which is
     * computed from Constants.ZONE_ID.
     */
    private XMLGregorianCalendar getNowAsXmlGregorianCalendar() throws DatatypeConfigurationException {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        XMLGregorianCalendar now = datatypeFactory.newXMLGregorianCalendar(gregorianCalendar);
        return now;
    }

    @Override
    public PregnancyCourseStatus callGetPregnancyCourse(String episodeOfCareId) {
        try {
            Get request = new Get();
            PregnancyCoursesType pregnancycourses = new PregnancyCoursesType();
            pregnancycourses.setPregnancy(episodeOfCareId);
            request.setPregnancycourses(pregnancycourses);
            CallContextType callContextType = getCallContext();
            request.setCallContext(callContextType);

            LOGGER.debug("Fetching pregnancy course from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            LOGGER.debug("Fetched pregnancy course from GMS");
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getPregnancyCourse");
            // A response without a representation throws a NullPointerException here, which is
            // wrapped as "Could not get pregnancy course".
            List<PregnancyCourseType> pregnancycourseList = getResponse.getRepresentation().getPregnancycourse();
            if (pregnancycourseList == null || pregnancycourseList.isEmpty()) {
                return null;
            }
            PregnancyCourseType pregnancyCourse = pregnancycourseList.get(0);
            return PregnancyCourseStatus.createPregnancyCourseStatus(pregnancyCourse.getPregnancyCourseIdentifier(), pregnancyCourse.getClosed());
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not get pregnancy course");
        }
    }

    @Override
    public List<PregnancyCourseStatus> callGetPregnancyCourses() {
        try {
            Get request = new Get();
            PregnancyCoursesType pregnancycourses = new PregnancyCoursesType();
            pregnancycourses.setAll(new PregnancyCoursesType.All());
            request.setPregnancycourses(pregnancycourses);
            CallContextType callContextType = getCallContext();
            request.setCallContext(callContextType);

            LOGGER.debug("Fetching pregnancy courses from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            LOGGER.debug("Fetched pregnancy courses from GMS");
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "getPregnancyCourses");
            List<PregnancyCourseType> pregnancycourseList = getResponse.getRepresentation().getPregnancycourse();
            if (pregnancycourseList == null || pregnancycourseList.isEmpty()) {
                return Collections.emptyList();
            }

            return pregnancycourseList.stream()
                    .map(pregnancyCourse -> PregnancyCourseStatus.createPregnancyCourseStatus(pregnancyCourse.getPregnancyCourseIdentifier(), pregnancyCourse.getClosed()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not get pregnancy courses");
        }
    }

    @Override
    public void callClosePregnancyCourse(String episodeOfCareId) {
        try {
            Put request = new Put();
            request.setCallContext(getCallContext());
            Put.Representation representation = new Put.Representation();
            PregnancyCourseType pregnancycourse = new PregnancyCourseType();
            pregnancycourse.setPregnancyCourseIdentifier(episodeOfCareId);
            pregnancycourse.setClosed(getNowAsXmlGregorianCalendar());
            pregnancycourse.setClosedBySor(Headers.getSor());
            representation.setPregnancycourse(pregnancycourse);
            request.setRepresentation(representation);
            LOGGER.debug("Closing pregnancy course from GMS");
            long start = System.nanoTime();
            long startMS = System.currentTimeMillis();
            maternityPortType.putMaternity202011(request);
            slaLogger.addSlaLog(
                    RequestContext.getServletRequest(),
                    start, startMS,
                    null,
                    RequestContext.getLogId(),
                    "closePregnancyCourse");
            LOGGER.debug("Closed pregnancy course from GMS");
        } catch (Exception e) {
            throw wrapException(LOGGER, e, "Could not close pregnancy course");
        }
    }

    /**
     * A fresh context is built for each request, so it reflects the headers of the request being
     * served. Consent override is true for any non-null break-the-glass header, whatever its
     * content.
     */
    private CallContextType getCallContext() {
        CallContextType callContextType = new CallContextType();
        callContextType.setConsentOverride(Headers.getBreakTheGlass() != null);
        callContextType.setCallerSor(Headers.getSor());
        callContextType.setPatientId(Headers.getPatientIdentifier());
        return callContextType;
    }

    /**
     * Keeps only the DOM Elements in the representation whose tag name equals "ClinicalDocument",
     * in response order. getTagName returns the qualified name, so a prefixed element such as
     * "x:ClinicalDocument" does not match, and non-Element entries are dropped.
     */
    private List<Element> getCDAElements(GetResponse getResponse) {
        List<Object> any = getResponse.getRepresentation().getAny();
        ArrayList<Element> clinicalDocuments = new ArrayList<>();
        for (Object o : any) {
            if (o instanceof Element && ((Element) o).getTagName().equals("ClinicalDocument")) {
                clinicalDocuments.add((Element) o);
            }
        }
        return clinicalDocuments;
    }
}
