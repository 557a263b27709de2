/*
 * Unmarshals DOM elements into ClinicalDocument objects using one JAXB context shared across
 * calls. It also groups a batch of documents by the CDADocumentType found in their document code.
 * Callers either parse one element or pass a list and get a map keyed by document type.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.maternity.collections.MapWrapper;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.w3c.dom.Element;

/**
 * Unmarshals CDA documents from DOM and sorts them by kind (from the document code).
 */
public class CDADocumentParser {

    /**
     * Document kinds by their document code.
     */
    public enum CDADocumentType {
        PHMR("53576-5"),
        CMR("CMR"),
        FSK("FSK"),
        GSR("90767-5"),
        GCP("81215-6"),
        RESUME("PRVS");

        private final String code;

        CDADocumentType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Matches the code exactly and case-sensitively; null or any unlisted code gives null,
         * e.g. "PRVS" gives RESUME but "prvs" gives null.
         */
        static CDADocumentType fromCode(String code) {
            for (CDADocumentType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static JAXBContext context;

    private CDADocumentParser() {
    }

    /**
     * The context is built lazily on first use under the class lock, since creating a JAXB context
     * is costly. It is then reused, while each parse creates its own unmarshaller.
     */
    private static synchronized JAXBContext context() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(ClinicalDocument.class);
        }
        return context;
    }

    public static ClinicalDocument parseCDADocumentFromDOM(Element element) throws JAXBException {
        return context().createUnmarshaller().unmarshal(element, ClinicalDocument.class).getValue();
    }

    /**
     * Documents of a kind not listed in CDADocumentType are left out.
     */
    public static MapWrapper<CDADocumentType, ClinicalDocument> parseCDADocumentsFromDOM(List<Element> elements) {
        MapWrapper<CDADocumentType, ClinicalDocument> documents = new MapWrapper<>();
        for (Element element : elements) {
            ClinicalDocument document;
            try {
                document = parseCDADocumentFromDOM(element);
            } catch (JAXBException e) {
                // One element that fails to unmarshal aborts the whole batch, and the JAXB cause
                // is kept.
                throw new IllegalArgumentException("Not a CDA document: " + e.getMessage(), e);
            }
            // A document without a code is dropped in the same way as one with an unknown code.
            CDADocumentType type = document.getCode() == null ? null : CDADocumentType.fromCode(document.getCode().getCode());
            if (type != null) {
                documents.put(type, document);
            }
        }
        return documents;
    }
}
