package dk.jalrovel.pdf._2021._04;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the dk.jalrovel.pdf._2021._04 package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: dk.jalrovel.pdf._2021._04
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SendPDFForCitizen }
     */
    public SendPDFForCitizen createSendPDFForCitizen() {
        // The request and response types have no-arg constructors, so each factory method just
        // returns a fresh, empty instance with all fields null.
        return new SendPDFForCitizen();
    }

    /**
     * Create an instance of {@link GetPDFForHealthWorkerResponse }
     */
    public GetPDFForHealthWorkerResponse createGetPDFForHealthWorkerResponse() {
        // The response types have no fields, so the instance is only an empty wrapper element.
        return new GetPDFForHealthWorkerResponse();
    }

    /**
     * Create an instance of {@link SendJobTailoredPDFResponse }
     */
    public SendJobTailoredPDFResponse createSendJobTailoredPDFResponse() {
        return new SendJobTailoredPDFResponse();
    }

    /**
     * Create an instance of {@link SendPDFForCitizenResponse }
     */
    public SendPDFForCitizenResponse createSendPDFForCitizenResponse() {
        return new SendPDFForCitizenResponse();
    }

    /**
     * Create an instance of {@link GetPDFForHealthWorker }
     */
    public GetPDFForHealthWorker createGetPDFForHealthWorker() {
        // This type is also referenced by PdfPortType through XmlSeeAlso, so JAXB learns every
        // type in this package from this registry.
        return new GetPDFForHealthWorker();
    }

    /**
     * Create an instance of {@link SendJobTailoredPDF }
     */
    public SendJobTailoredPDF createSendJobTailoredPDF() {
        return new SendJobTailoredPDF();
    }

}
