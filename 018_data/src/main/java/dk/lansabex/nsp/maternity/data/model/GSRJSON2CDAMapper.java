/*
 * Turns a maternity data card into an HL7 CDA document and hands it back as a DOM Element. A fresh
 * card first gets a document with only its mandatory parts, built from the card's record target,
 * personal-data address and the given author organization; an existing DOM is instead parsed back
 * into a CDA object. Both paths meet in the private map, which changes only the sections whose
 * dirty flag is true. Each such section goes through a wrapper that swaps in a newly built
 * component under its template id. The edited CDA object is then marshalled by JAXB into a new DOM
 * document.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.LanguageSection;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GSRJSON2CDAMapper {

    /**
     * The document's time comes from the card's modified time, not the clock. The patient name and
     * address come from the helpers below. The new document then goes through the same
     * dirty-section pass as an existing one.
     */
    public static Element map(DataCard dataCard, String documentId, int version, String episodeOfCareId, String authorOrganizationId,
                              String authorOrganizationName) {
        GSRClinicalDocumentMapper cdaGenerator = new GSRClinicalDocumentMapper();
        ClinicalDocument newDocument = cdaGenerator.createDocumentWithMandatoryParts(
                documentId,
                dataCard.getModifiedTime().toInstant(),
                version,
                episodeOfCareId,
                new ServiceActor(authorOrganizationId, authorOrganizationName),
                dataCard.getRecordTarget().getIdentifier(),
                getName(dataCard),
                getAddress(dataCard));
        return map(newDocument, dataCard);
    }

    /**
     * Street and number, zip and city come from the card's personal-data section. The second and
     * fifth Address arguments are always passed as null.
     */
    public static Address getAddress(DataCard dataCard) {
        return new Address(dataCard.getPersonalDataSection().getAddress().getStreetAndNumber(), null,
                dataCard.getPersonalDataSection().getAddress().getZip(),
                dataCard.getPersonalDataSection().getAddress().getCity(), null);
    }

    /**
     * First names are joined with single spaces, and so are middle names, so the list
     * ["Anna","Marie"] becomes "Anna Marie". The last name is passed as it is.
     */
    public static Name getName(DataCard dataCard) {
        return new Name(String.join(" ", dataCard.getRecordTarget().getName().getFirstNames()),
                String.join(" ", dataCard.getRecordTarget().getName().getMiddleNames()),
                dataCard.getRecordTarget().getName().getLastName());
    }

    public static Element map(Element existingDocument, DataCard dataCard) {
        // The single element is wrapped in a one-item list, because the parser works on a list and
        // groups its results by document type.
        MapWrapper<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(Collections.singletonList(existingDocument));

        // Only the first document parsed as GSR is edited.
        ClinicalDocument existingGSRCDA = cdaDocuments.get(CDADocumentParser.CDADocumentType.GSR).get(0);

        return map(existingGSRCDA, dataCard);


    }

    private static Element map(ClinicalDocument existingGSRCDA, DataCard dataCard) {

        // One timestamp is taken up front, so every section rewritten in this call carries the
        // same edit time.
        Instant editedTime = Instant.now();
        // The author of the edited sections is the SOR code read from the request headers. It is
        // used as both the organization id and the organization name.
        String loggedInUsersSOR = Headers.getSor();
         ServiceActor author = new ServiceActor(loggedInUsersSOR, loggedInUsersSOR);

        LanguageSection newLanguageSection = dataCard.getLanguageSection();
        // The null check must come before the unboxing of getDirty, or a missing flag would throw.
        // A section that is absent, or whose flag is null or false, leaves the existing CDA
        // section untouched.
        if (newLanguageSection != null && newLanguageSection.getDirty() != null && newLanguageSection.getDirty()){
            LanguageWrapper existingLanguageWrapper = new LanguageWrapper(existingGSRCDA);
            existingLanguageWrapper.insertComponent(newLanguageSection,editedTime,author);
        }

        BodyMeasuresSection newBodyMeasuresSection = dataCard.getBodyMeasuresSection();
        if(newBodyMeasuresSection != null && newBodyMeasuresSection.getDirty() != null && newBodyMeasuresSection.getDirty()) {
            BodyMeasuresWrapper existingBodyMeasuresWrapper = new BodyMeasuresWrapper(existingGSRCDA);
            existingBodyMeasuresWrapper.insertComponent(newBodyMeasuresSection, editedTime, author);
        }

        AlcoholDrinkingBehaviorSection newAlcoholDrinkingBehaviorSection = dataCard.getAlcoholDrinkingBehaviorSection();
        if(newAlcoholDrinkingBehaviorSection != null && newAlcoholDrinkingBehaviorSection.getDirty() != null && newAlcoholDrinkingBehaviorSection.getDirty()) {
            AlcoholDrinkingBehaviourWrapper existingAlcoholDrinkingBehaviourWrapper = new AlcoholDrinkingBehaviourWrapper(existingGSRCDA);
            existingAlcoholDrinkingBehaviourWrapper.insertComponent(newAlcoholDrinkingBehaviorSection, editedTime, author);
        }


        // The wrappers change existingGSRCDA in place, so serializing it here picks up every
        // replaced section.
        return getElement(existingGSRCDA);
    }

    /**
     * Each call makes a new namespace-aware builder, empty document and JAXBContext. Namespace
     * awareness keeps the HL7 namespace on the marshalled elements. Any failure is rethrown
     * unchecked, with the cause kept.
     */
    public static Element getElement(ClinicalDocument cda) {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
            Document document = db.newDocument();
            Marshaller marshaller = JAXBContext.newInstance(ClinicalDocument.class).createMarshaller();
            marshaller.marshal(cda, document);
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("Serializing jaxb to dom failed", e);
        }
    }


    /**
     * This is the base for the per-section editors. It holds the document being changed and the
     * template id that marks its section. Each subclass builds a component with the mapper and
     * passes it to replaceComponent.
     */
    private static class VersionedComponentWrapper{

        private final ClinicalDocument clinicalDocument;
        private final String templateId;
        protected GSRClinicalDocumentMapper mapper = new GSRClinicalDocumentMapper();

        public VersionedComponentWrapper(ClinicalDocument clinicalDocument, String templateId) {
            this.clinicalDocument = clinicalDocument;
            this.templateId = templateId;
        }

        // Replaces the first section carrying this template id, or appends the component if none exists
        protected void replaceComponent(POCDMT000040Component3 newComponent){
            // The list is changed in place. The method expects the document to already have a
            // structured body.
            List<POCDMT000040Component3> components = clinicalDocument.getComponent().getStructuredBody().getComponents();
            boolean foundExisting = false;
            for(int i=0; i < components.size(); i++) {
                POCDMT000040Component3 oldComponent = components.get(i);
                // A component matches when any of its section's template ids has a root equal to
                // this wrapper's id.
                boolean match = oldComponent.getSection().getTemplateIds().stream().anyMatch(ii -> ii.getRoot().equals(templateId));
                if (match) {
                    components.set(i,newComponent);
                    foundExisting=true;
                    // Only the first match is replaced. Any later section with the same template
                    // id stays as it is.
                    break;
                }
            }
            if(!foundExisting){
                components.add(newComponent);
            }
        }
    }

    private static class LanguageWrapper extends VersionedComponentWrapper{

        public LanguageWrapper(ClinicalDocument clinicalDocument){
            super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardLanguageSection.getIdString());
        }

        /**
         * When there are translation requirements, the translator flag becomes TRUE and their
         * language is passed on. Without them, the flag and the language both stay null rather
         * than false. Nationality is always passed, and the last argument is always null.
         */
        public void insertComponent(LanguageSection language, Instant editedTime, ServiceActor newAuthor) {

            Boolean needsTranlator = null;
            String languageName = null;
            if (language.getTranslationRequirements()!= null) {
                needsTranlator = Boolean.TRUE;
                languageName = language.getTranslationRequirements().getLanguage();
            }
            POCDMT000040Component3 languageComponent = mapper.createLanguageComponent(
                    editedTime,
                    newAuthor,
                    needsTranlator,
                    languageName,
                    language.getNationality(),
                    null);

            replaceComponent(languageComponent);
        }

    }

    private static class BodyMeasuresWrapper extends VersionedComponentWrapper{

        public BodyMeasuresWrapper(ClinicalDocument clinicalDocument){
            super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardBodyMeasuresSection.getIdString());
        }

        /**
         * BMI, prenatal weight and height are read through getValue with no null checks. Each of
         * these three sub-objects must be present on a dirty section.
         */
        public void insertComponent(BodyMeasuresSection bodyMeasuresSection, Instant editedTime, ServiceActor author) {
            POCDMT000040Component3 physicalDataComponent = mapper.createPhysicalDataComponent(
                    editedTime, author,
                    bodyMeasuresSection.getBodyMassIndex().getValue(),
                    bodyMeasuresSection.getPrenatalBodyWeight().getValue(),
                    bodyMeasuresSection.getBodyHeight().getValue());

            replaceComponent(physicalDataComponent);
        }
    }

    private static class AlcoholDrinkingBehaviourWrapper extends VersionedComponentWrapper{

        public AlcoholDrinkingBehaviourWrapper(ClinicalDocument clinicalDocument){
            super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAlcoholDrinkingBehaviorSection.getIdString());
        }

        /**
         * For both periods, a missing consumption block gives null for its flag and its amount.
         * The flag is true only when consumesAlcohol is YesNoEnum.TRUE; any other value gives
         * false.
         */
        public void insertComponent(AlcoholDrinkingBehaviorSection alcoholDrinkingBehavior, Instant editedTime, ServiceActor newAuthor) {
            WeeklyAlcoholUnitsConsumption consumptionBefore = alcoholDrinkingBehavior.getWeeklyConsumptionBeforePregnancy();
            IntegerValueWithUnitEnum amountBefore = consumptionBefore != null ? consumptionBefore.getConsumption() : null;
            WeeklyConsumptionDuringPregnancy consumptionDuring = alcoholDrinkingBehavior.getWeeklyConsumptionDuringPregnancy();
            IntegerValueWithUnitEnum amountDuring = consumptionDuring != null ? consumptionDuring.getConsumption() : null;

            // The excessive-drinking weeks are joined with commas, so [12, 14] becomes "12,14".
            // Tweak points go through toString and Integer.valueOf, so their text has to be a
            // plain integer. A present during-pregnancy block needs a non-null excessive-drinking
            // count, because intValue is called on it.
            POCDMT000040Component3 alcoholComponent = mapper.createAlcoholComponent(
                    editedTime,
                    newAuthor,

                    consumptionBefore == null ? null : consumptionBefore.getConsumesAlcohol() == YesNoEnum.TRUE,
                    amountBefore == null ? null : amountBefore.getValue(),

                    consumptionDuring == null ? null : consumptionDuring.getConsumesAlcohol() == YesNoEnum.TRUE,
                    amountDuring == null ? null : amountDuring.getValue(),

                    consumptionDuring == null ? null : consumptionDuring.getExcessiveDrinkingCount().intValue(),
                    consumptionDuring == null ? null : String.join(",", consumptionDuring.getExcessiveDrinkingWeeks().stream().map(integer -> integer.toString()).collect(Collectors.toList())),
                    consumptionDuring == null ? null : Integer.valueOf(consumptionDuring.getTweakPoints().toString())
            );

            replaceComponent(alcoholComponent);
        }
    }

}
