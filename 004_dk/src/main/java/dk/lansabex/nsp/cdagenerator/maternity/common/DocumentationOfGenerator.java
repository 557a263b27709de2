/*
 * Builds the three documentationOf elements of the header. Each is a DOC-typed wrapper around an
 * MPROT/EVN service event and differs in its template id and payload: an episode-of-care code with
 * an optional label id, a start and end time, or a profile version id. All use the code,
 * identifier and interval generators handed in by ClinicalDocumentGenerator, so times follow its
 * formatter settings.
 */
package dk.lansabex.nsp.cdagenerator.maternity.common;

import java.time.LocalDateTime;

import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040DocumentationOf;
import org.hl7.v3.POCDMT000040ServiceEvent;

public class DocumentationOfGenerator {
    private final ObjectFactory o;
    private final CodeGenerator codeGenerator;
    private final IVLTGenerator ivltGenerator;
    private final IIGenerator iiGenerator;

    public DocumentationOfGenerator(ObjectFactory o, CodeGenerator codeGenerator, IIGenerator iiGenerator, IVLTGenerator ivltGenerator) {
        this.o = o;
        this.codeGenerator = codeGenerator;
        this.iiGenerator = iiGenerator;
        this.ivltGenerator = ivltGenerator;
    }

    /**
     * The service event code is fixed and only its code system comes from the caller. The label id
     * is added only for a non-empty label, so null and "" both leave the ids list empty.
     */
    public POCDMT000040DocumentationOf createDocumentationOfEpisodeOfCareLabel(String episodeOfCareLabel, String ALAL51CodeSystem) {
        var documentationOf = o.createPOCDMT000040DocumentationOf();
        documentationOf.getTypeCodes().add("DOC");

        var serviceEvent = o.createPOCDMT000040ServiceEvent();
        serviceEvent.getTemplateIds()
                .add(iiGenerator.createId("1.2.208.184.10.1.12", "1.5"));

        serviceEvent.getClassCodes().add("MPROT");
        serviceEvent.getMoodCodes().add("EVN");

        serviceEvent.setCode(codeGenerator.createCECode("ALAL51", ALAL51CodeSystem, "Graviditet, fødsel og barsel"));

        //Optional
        if (episodeOfCareLabel!=null && !episodeOfCareLabel.isEmpty()) {
            serviceEvent.getIds().add(iiGenerator.createId("1.2.208.176.7.1.10.83", episodeOfCareLabel, "Sundhedsvæsenets Klassifikations System"));
        }
        documentationOf.setServiceEvent(serviceEvent);

        return documentationOf;
    }

    /**
     * One timestamp fills both bounds, so the interval has equal low and high; a null timestamp
     * gives NA on both bounds through the LocalDateTime overload.
     */
    public POCDMT000040DocumentationOf createDocumentationOfProfileStartAndEndTime(LocalDateTime timestamp) {
        var documentationOf = o.createPOCDMT000040DocumentationOf();
        documentationOf.getTypeCodes().add("DOC");

        var serviceEvent = o.createPOCDMT000040ServiceEvent();
        serviceEvent.getTemplateIds()
                .addAll(iiGenerator.createIIs("1.2.208.184.10.1.11"));
        serviceEvent.getClassCodes().add("MPROT");
        serviceEvent.getMoodCodes().add("EVN");
        serviceEvent.setEffectiveTime(ivltGenerator.createIVLTS(timestamp, timestamp));
        documentationOf.setServiceEvent(serviceEvent);

        return documentationOf;
    }

    /**
     * The version id is added unconditionally, whatever profileVersionNumber holds, next to a
     * fixed template id.
     */
    public POCDMT000040DocumentationOf createDocumentationOfProfileVersion(String profileVersionNumber) {
        POCDMT000040DocumentationOf documentationOf = o.createPOCDMT000040DocumentationOf();
        documentationOf.getTypeCodes().add("DOC");

        //Profile Version
        var serviceEvent = o.createPOCDMT000040ServiceEvent();
        serviceEvent.getTemplateIds().add(iiGenerator.createId("1.2.208.184.10.1.10", "1.5"));
        serviceEvent.getClassCodes().add("MPROT");
        serviceEvent.getMoodCodes().add("EVN");
        serviceEvent.getIds().add(iiGenerator.createId("1.2.208.184.100.10", profileVersionNumber, "MedCom"));
        documentationOf.setServiceEvent(serviceEvent);

        return documentationOf;
    }
}
