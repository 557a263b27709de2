/*
 * Declares the operations for reading and writing maternity folder documents (cards, care plans,
 * resumes, observations, FSK) and pregnancy courses, with DOM elements as the document form.
 * Queries that may match several documents return a CDADocumentsResponse, which carries the
 * matched ClinicalDocument elements together with the references and errors reported in the same
 * reply. Single-document reads return one element.
 */
package dk.lansabex.nsp.maternity.data.client;

import dk.jalrovel.maternity._2020._11.ErrorType;
import dk.jalrovel.maternity._2020._11.ReferenceType;

import java.time.LocalDate;
import java.util.List;

import org.w3c.dom.Element;

public interface MaternityFolderClient {

    CDADocumentsResponse callGetAllMaternityCards();

    CDADocumentsResponse callGetMaternityCardsByEpisodeOfCare(String episodeOfCareId);

    /**
     * Returns a bare element rather than a response wrapper, so each implementation decides what
     * happens when zero or several documents match the id.
     */
    Element callGetSpecificMaternityCardDocument(String documentId);

    void callPutMaternityCard(Element clinicalDocument);

    void callCreateMaternityCard(Element newClinicalDocument);

    String callCreateCarePlan(Element newClinicalDocument, String pregnancyCourseId, String templateName, LocalDate offsetDate);

    CDADocumentsResponse callGetCarePlansByEpisodeOfCare(String episodeOfCareId);

    void callPutCarePlan(Element clinicalDocument);

    Element callGetSpecificMaternityCarePlanDocument(String documentId);

    CDADocumentsResponse callGetFSK();

    void callCreateResume(Element clinicalDocument, String episodeOfCareId, String activityId);

    Element callGetResume(String documentUniqueId);

    void callUpdateResume(Element clinicalDocument, String documentUniqueId);

    void callCreateObservation(Element clinicalDocument, String episodeOfCareId, String activityId);

    Element callGetObservation(String documentUniqueId);

    void callUpdateObservation(Element clinicalDocument, String documentUniqueId);

    void callCreatePregnancyCourse(String episodeOfCareId);

    PregnancyCourseStatus callGetPregnancyCourse(String episodeOfCareId);

    List<PregnancyCourseStatus> callGetPregnancyCourses();

    void callClosePregnancyCourse(String episodeOfCareId);

    /**
     * Immutable holder for one query reply. The three lists are stored exactly as passed in,
     * without copying, so their null handling and mutability are decided by whoever builds the
     * response.
     */
    class CDADocumentsResponse {
        private final List<Element> cdaDocuments;
        private final List<ReferenceType> references;
        private final List<ErrorType> errors;

        public CDADocumentsResponse(List<Element> cdaDocuments, List<ReferenceType> references, List<ErrorType> errors) {
            this.cdaDocuments = cdaDocuments;
            this.references = references;
            this.errors = errors;
        }

        public List<Element> getCdaDocuments() {
            return cdaDocuments;
        }

        public List<ReferenceType> getReferences() {
            return references;
        }

        public List<ErrorType> getErrors() {
            return errors;
        }
    }
}
