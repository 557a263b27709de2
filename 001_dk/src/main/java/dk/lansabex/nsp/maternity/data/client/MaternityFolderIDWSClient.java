/*
 * Implements the folder client for the IDWS mode as a read-only client. Each read builds a ws-tra
 * Get request, attaches a call context with the patient id taken from
 * Headers.getPatientIdentifier(), and fills one query section (card, care plan, FSK, note,
 * observation or pregnancy courses). It sends the request through getMaternity202011 on the shared
 * port proxy, records an SLA log entry, and unpacks the reply into ClinicalDocument elements or
 * PregnancyCourseStatus values. Read failures are passed through ExceptionHandling.wrapException,
 * while every write or create operation throws a 405 ProblemDetailsException without contacting
 * the service.
 */
package dk.lansabex.nsp.maternity.data.client;

import dk.lansabex.nsp.maternity.cfg.SlaLogger;
import dk.lansabex.nsp.maternity.data.util.ExceptionHandling;
import dk.lansabex.nsp.maternity.facade.common.cxf.AntiEmojiInterceptor;
import dk.lansabex.nsp.maternity.facade.common.cxf.CacheOutputInterceptor;
import dk.lansabex.nsp.maternity.facade.common.cxf.IDWSInterceptor;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetails;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.jalrovel.maternity._2020._11.CallContextType;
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

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.w3._2011._03.ws_tra.Get;
import org.w3._2011._03.ws_tra.GetResponse;
import org.w3c.dom.Element;

public class MaternityFolderIDWSClient implements MaternityFolderClient {
    private final MaternityPortType maternityPortType;
    private final Logger LOGGER = Logger.getLogger(MaternityFolderIDWSClient.class);
    /**
     * Per-instance SLA logger named after this class. Each service call that returns adds one
     * entry, tagged with the operation label passed to addSlaLog.
     */
    private final SlaLogger slaLogger = new SlaLogger(MaternityFolderIDWSClient.class.getSimpleName());

    /**
     * Registers the interceptors on the CXF client behind the port proxy, not on this object:
     * CacheOutputInterceptor and then IDWSInterceptor on outgoing messages, and
     * AntiEmojiInterceptor on incoming ones. Because these lists belong to the proxy's client,
     * they apply to every caller of that proxy, and each new instance built over the same proxy
     * appends another set. identityTokenService and sealContext are used only by the
     * IDWSInterceptor and are not kept as fields.
     */
    public MaternityFolderIDWSClient(final MaternityPortType maternityPortType, IdentityTokenService identityTokenService, SealContext sealContext) {
        LOGGER.debug("Creating MaternityFolderIDWSClient");
        Client client = ClientProxy.getClient(maternityPortType);
        client.getOutInterceptors().add(new CacheOutputInterceptor());
        client.getOutInterceptors().add(new IDWSInterceptor(sealContext, identityTokenService));
        client.getInInterceptors().add(new AntiEmojiInterceptor());
        this.maternityPortType = maternityPortType;
    }


    @Override
    public CDADocumentsResponse callGetAllMaternityCards() {
        MaternitycardType maternitycardType = new MaternitycardType();
        // The All marker asks for every card of the patient in the call context, instead of
        // filtering by pregnancy or document id.
        maternitycardType.setAll(new MaternitycardType.All());
        return getMaternityCardDocuments(maternitycardType);
    }

    @Override
    public CDADocumentsResponse callGetMaternityCardsByEpisodeOfCare(String episodeOfCareId) {
        MaternitycardType maternitycardType = new MaternitycardType();
        // Adds the id to the pregnancy filter list, which narrows the query to the cards of that
        // episode of care.
        maternitycardType.getPregnancy().add(episodeOfCareId);
        return getMaternityCardDocuments(maternitycardType);
    }

    @Override
    public Element callGetSpecificMaternityCardDocument(String documentId) {
        MaternitycardType maternitycardType = new MaternitycardType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentId);
        maternitycardType.getDocument().add(documentIdType);

        List<Element> clinicalDocuments = getMaternityCardDocuments(maternitycardType).getCdaDocuments();
        // Both zero matches and several matches end in the same "No document found" exception. It
        // is raised outside any try block, so unlike the note and observation reads it reaches the
        // caller without passing through wrapException.
        if (clinicalDocuments.size() == 1) {
            return clinicalDocuments.get(0);
        } else {
            throw new IllegalArgumentException("No document found for documentId " + documentId);
        }
    }

    @Override
    public CDADocumentsResponse callGetCarePlansByEpisodeOfCare(String episodeOfCareId) {
        MaternitycareplanType maternitycareplanType = new MaternitycareplanType();
        maternitycareplanType.getPregnancy().add(episodeOfCareId);
        return getMaternityCareplanDocuments(maternitycareplanType);
    }

    /**
     * Shared path for care plan queries. The caller supplies the filter (pregnancy ids or document
     * ids), and this method adds the call context, sends the Get and turns the reply into a
     * CDADocumentsResponse.
     */
    private CDADocumentsResponse getMaternityCareplanDocuments(MaternitycareplanType maternitycareplanType) {
        Get request = new Get();

        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);

        request.setMaternitycareplan(maternitycareplanType);

        try {
            // nanoTime measures the elapsed duration and currentTimeMillis records the wall-clock
            // start; addSlaLog receives both. If the service call throws, addSlaLog is skipped, so
            // failed calls leave no SLA entry.
            long start = System.nanoTime();
            long startMillis = System.currentTimeMillis();

            LOGGER.debug("Retrieving Data from GMS");
            // getMaternity202011 is the only service operation used; the kind of data returned
            // depends solely on which section of the Get is set.
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getMaternityCareplanDocuments");
            LOGGER.debug("retrieved Data from GMS");

            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not retrieve documents");
        }

    }

    @Override
    public Element callGetSpecificMaternityCarePlanDocument(String documentId) {
        MaternitycareplanType maternitycareplanType = new MaternitycareplanType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentId);
        maternitycareplanType.getDocument().add(documentIdType);

        List<Element> maternityCareplanDocuments = getMaternityCareplanDocuments(maternitycareplanType).getCdaDocuments();

        // Only emptiness is checked here. If the id matches several care plans, the first one in
        // reply order is returned, whereas the card lookup demands exactly one match.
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
            long start = System.nanoTime();
            long startMillis = System.currentTimeMillis();

            LOGGER.debug("Retrieving Data from GMS");
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "callGetFSK");
            LOGGER.debug("retrieved Data from GMS");
            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public Element callGetResume(String documentUniqueId) {
        Get request = new Get();

        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);

        NoteType noteType = new NoteType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentUniqueId);
        noteType.getDocument().add(documentIdType);
        request.setNote(noteType);

        try {
            long start = System.nanoTime();
            long startMillis = System.currentTimeMillis();

            LOGGER.debug("Retrieving Data from GMS");
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getResume");
            List<Element> clinicalDocuments = getCDAElements(getResponse);

            if (clinicalDocuments.isEmpty()) {
                throw new ResourceNotFoundException(String.format("Document with id %s could not be found", documentUniqueId));
            }

            return clinicalDocuments.get(0);
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    @Override
    public Element callGetObservation(String documentUniqueId) {
        Get request = new Get();

        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);

        ObservationType observationType = new ObservationType();
        DocumentIdType documentIdType = new DocumentIdType();
        documentIdType.setDocumentUniqueId(documentUniqueId);
        observationType.getDocument().add(documentIdType);
        request.setObservation(observationType);

        try {
            long start = System.nanoTime();
            long startMillis = System.currentTimeMillis();

            LOGGER.debug("Retrieving Data from GMS");
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getObservation");
            List<Element> clinicalDocuments = getCDAElements(getResponse);

            if (clinicalDocuments.isEmpty()) {
                throw new ResourceNotFoundException(String.format("Document with id %s could not be found", documentUniqueId));
            }

            return clinicalDocuments.get(0);
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not retrieve documents");
        }
    }

    /**
     * Every request gets a fresh call context whose patient id is read when the request is built.
     * The patient a query covers therefore depends on what Headers.getPatientIdentifier() returns
     * at that moment, not on any field of this client.
     */
    private CallContextType getCallContext() {
        String cpr = Headers.getPatientIdentifier();
        CallContextType callContextType = new CallContextType();
        callContextType.setPatientId(cpr);
        return callContextType;
    }


    /**
     * Combines the ClinicalDocument elements with the reply's references and errors. A missing
     * references or errors container becomes an empty list, so callers can iterate both without
     * null checks. For example, a reply with two documents, three references and no errors section
     * yields lists of sizes 2, 3 and 0.
     */
    private CDADocumentsResponse getCdaDocumentsResponse(GetResponse getResponse) {
        List<Element> clinicalDocuments = getCDAElements(getResponse);
        List<ReferenceType> references = getResponse.getReferences() == null ? Collections.emptyList() : getResponse.getReferences().getReference();
        List<ErrorType> errors = getResponse.getErrors() == null ? Collections.emptyList() : getResponse.getErrors().getError();
        return new CDADocumentsResponse(clinicalDocuments, references, errors);
    }

    /**
     * Filters the representation's any-content down to DOM elements whose tag name is exactly
     * ClinicalDocument; other nodes and JAXB objects are dropped. getTagName returns the qualified
     * name, so any namespace prefix is part of the comparison. The result is a new mutable list,
     * which is empty when nothing matches.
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

    /**
     * Card counterpart of getMaternityCareplanDocuments. The caller's MaternitycardType decides
     * whether all cards, the cards of given pregnancies or given documents are fetched.
     */
    private CDADocumentsResponse getMaternityCardDocuments(MaternitycardType maternitycardType) {
        Get request = new Get();

        CallContextType callContextType = getCallContext();
        request.setCallContext(callContextType);

        request.setMaternitycard(maternitycardType);

        try {
            long start = System.nanoTime();
            long startMillis = System.currentTimeMillis();

            LOGGER.debug("Retrieving Data from GMS");
            GetResponse getResponse = maternityPortType.getMaternity202011(request);
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getMaternityCardDocuments");
            LOGGER.debug("Retrieved Data from GMS");
            return getCdaDocumentsResponse(getResponse);
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not retrieve documents");
        }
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
            long startMillis = System.currentTimeMillis();
            GetResponse getResponse = this.maternityPortType.getMaternity202011(request);
            LOGGER.debug("Fetched pregnancy course from GMS");
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getPregnancyCourse");
            List<PregnancyCourseType> pregnancycourseList = getResponse.getRepresentation().getPregnancycourse();

            if (pregnancycourseList == null || pregnancycourseList.isEmpty()) {
                return null;
            }

            PregnancyCourseType pregnancyCourse = pregnancycourseList.get(0);
            return PregnancyCourseStatus.createPregnancyCourseStatus(pregnancyCourse.getPregnancyCourseIdentifier(), pregnancyCourse.getClosed());
        } catch (Exception e) {

            throw ExceptionHandling.wrapException(LOGGER, e, "Could not get pregnancy course");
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
            long startMillis = System.currentTimeMillis();
            GetResponse getResponse = this.maternityPortType.getMaternity202011(request);
            LOGGER.debug("Fetched pregnancy courses from GMS");
            slaLogger.addSlaLog(RequestContext.getServletRequest(), start, startMillis, null, RequestContext.getLogId(), "getPregnancyCourses");
            List<PregnancyCourseType> pregnancycourseList = getResponse.getRepresentation().getPregnancycourse();

            if (pregnancycourseList == null || pregnancycourseList.isEmpty()) {
                return Collections.emptyList();
            }

            return pregnancycourseList.stream()
                    .map(pregnancyCourse ->
                            PregnancyCourseStatus.createPregnancyCourseStatus(
                                    pregnancyCourse.getPregnancyCourseIdentifier(),
                                    pregnancyCourse.getClosed()
                            )).collect(Collectors.toList());
        } catch (Exception e) {
            throw ExceptionHandling.wrapException(LOGGER, e, "Could not get pregnancy courses");
        }
    }

    /**
     * This method and every write or create operation after it reject the call with a 405
     * ProblemDetailsException and never reach the service.
     */
    @Override
    public void callPutMaternityCard(Element clinicalDocument) {
        throw createProblemDetailsSkeleton("Update Careplan");
    }

    @Override
    public void callCreateMaternityCard(Element newClinicalDocument) {
        throw createProblemDetailsSkeleton("Create Careplan");
    }

    @Override
    public String callCreateCarePlan(Element newClinicalDocument, String pregnancyCourseId, String templateName, LocalDate offsetDate) {
        throw createProblemDetailsSkeleton("Create Careplan");
    }

    @Override
    public void callPutCarePlan(Element clinicalDocument) {
        throw createProblemDetailsSkeleton("Update CarePlan");
    }

    @Override
    public void callCreateResume(Element clinicalDocument, String episodeOfCareId, String activityId) {
        throw createProblemDetailsSkeleton("Create Resume");
    }

    @Override
    public void callUpdateResume(Element clinicalDocument, String documentUniqueId) {
        throw createProblemDetailsSkeleton("Create Resume");
    }

    @Override
    public void callCreateObservation(Element clinicalDocument, String episodeOfCareId, String activityId) {
        throw createProblemDetailsSkeleton("Create Observation");
    }

    @Override
    public void callUpdateObservation(Element clinicalDocument, String documentUniqueId) {
        throw createProblemDetailsSkeleton("Update Observation");
    }

    @Override
    public void callCreatePregnancyCourse(String episodeOfCareId) {
        throw createProblemDetailsSkeleton("Create Pregnancy Course");
    }

    @Override
    public void callClosePregnancyCourse(String episodeOfCareId) {
        throw createProblemDetailsSkeleton("Close Pregnancy Course");
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw; this also
     * satisfies the String return type of callCreateCarePlan. The operation label only changes the
     * detail text, while the title and the 405 status are the same for every caller.
     */
    private ProblemDetailsException createProblemDetailsSkeleton(String operation) {
        ProblemDetails problemDetails = new ProblemDetails()
                .title("Method not allowed for citizen")
                .detail(
                        "The operation \""
                                + operation
                                + "\" is not allowed for a citizen."
                                + "How did we get here?"
                )
                .status(Response.Status.METHOD_NOT_ALLOWED.getStatusCode());
        return new ProblemDetailsException(problemDetails);
    }
}
