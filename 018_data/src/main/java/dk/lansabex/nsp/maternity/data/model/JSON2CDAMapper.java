/*
 * Applies the edited sections of a maternity data card to a CDA clinical document and returns the
 * result as a DOM element. Callers either start a fresh document from the card's patient, author
 * and address data, or pass an existing DOM element from which the first GSR document is parsed.
 * Each of the language, body-measures and alcohol sections is rebuilt only when it is flagged
 * dirty. A wrapper keyed by the section's template id then swaps it into the structured body in
 * place. All rebuilt sections share one edit timestamp and one author, and the same
 * ClinicalDocument is mutated before being marshalled back to DOM through JAXB.
 */
package dk.lansabex.nsp.maternity.data.model;

import com.google.common.collect.ListMultimap;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GSRClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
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

public class JSON2CDAMapper {

	/**
	 * Builds the document's mandatory parts from the card: the modified time goes through
	 * TimeUtil, and first and middle names are each joined with single spaces, so ["Anna",
	 * "Marie"] becomes "Anna Marie". The address's second and fifth arguments are always null.
	 */
	public static Element map(DataCard dataCard, String documentId, String episodeOfCareId, String authorOrganizationId, String authorOrganizationIdSource, String authorOrganizationName) {
		GSRClinicalDocumentMapper cdaGenerator = new GSRClinicalDocumentMapper();
		ClinicalDocument newDocument = cdaGenerator.createDocumentWithMandatoryParts(documentId, TimeUtil.toInstant(dataCard.getModifiedTime()), episodeOfCareId, 
				new ServiceActor(authorOrganizationId, authorOrganizationIdSource, authorOrganizationName), 
				dataCard.getRecordTarget().getIdentifier(), 
				new Name(String.join(" ", dataCard.getRecordTarget().getName().getFirstNames()), 
						String.join(" ", dataCard.getRecordTarget().getName().getMiddleNames()),
						dataCard.getRecordTarget().getName().getLastName()), 
				new Address(dataCard.getPersonalDataSection().getAddress().getStreetAndNumber(), null, dataCard.getPersonalDataSection().getAddress().getZip(), dataCard.getPersonalDataSection().getAddress().getCity(), null));
		
		// newDocument is a ClinicalDocument, so this goes straight to the private overload, with
		// no DOM round trip through the Element overload.
		return map(newDocument, dataCard);
	}

	public static Element map(Element existingDocument, DataCard dataCard) {
		// Parsing is grouped by document type, and only the first GSR entry is used. If the
		// element holds no GSR document, get(0) throws IndexOutOfBoundsException.
		ListMultimap<CDADocumentParser.CDADocumentType, ClinicalDocument> cdaDocuments = CDADocumentParser.parseCDADocumentsFromDOM(Collections.singletonList(existingDocument));
		ClinicalDocument existingGSRCDA = cdaDocuments.get(CDADocumentParser.CDADocumentType.GSR).get(0);
		
		return map(existingGSRCDA, dataCard);
	}
	private static Element map(ClinicalDocument existingGSRCDA, DataCard dataCard) {
		// Captured once so that every section rebuilt in this call carries the same edit time.
		Instant editedTime = Instant.now();
		String loggedInUsersSOR = Headers.getSor();
		// The SOR value from the request headers serves as both the author's id and name, with a
		// fixed id-source string.
		ServiceActor author = new ServiceActor(loggedInUsersSOR, "1.2.208.176.1.1", loggedInUsersSOR);
		
		LanguageSection newLanguageSection = dataCard.getLanguageSection();
		// A null dirty flag counts as unchanged, the same as false. Sections that are not dirty
		// keep whatever the existing document already holds.
		if(newLanguageSection != null && newLanguageSection.getDirty() != null && newLanguageSection.getDirty()) {
			LanguageWrapper existingLanguageWrapper = new LanguageWrapper(existingGSRCDA);
			existingLanguageWrapper.insertComponent(newLanguageSection, editedTime, author);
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
		// The document was changed in place by the wrappers above, so the same object is
		// serialized here.
		return getElement(existingGSRCDA);
	}

	public static Element getElement(ClinicalDocument cda) {
		try {
            // Namespace awareness keeps the HL7 namespaces on the marshalled elements.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();

            Document document = db.newDocument();
            // A new JAXB context is created on every call. Any parser or marshalling failure is
            // rethrown unchecked, with the cause kept.
            Marshaller marshaller = JAXBContext.newInstance(ClinicalDocument.class).createMarshaller();
            marshaller.marshal(cda, document);

            return document.getDocumentElement();
        } catch (Exception e) {
            throw new RuntimeException("Serializing jaxb to dom failed", e);
        }
	}
	
	/**
	 * Base for the section wrappers: it holds the target document and the template id that
	 * identifies its section. Subclasses build a component with their own mapper and hand it to
	 * replaceComponent.
	 */
	private static class VersionedComponentWrapper {
		
		private final ClinicalDocument clinicalDocument;
		private final String templateId;
		
		protected GSRClinicalDocumentMapper mapper = new GSRClinicalDocumentMapper();
		
		public VersionedComponentWrapper(ClinicalDocument clinicalDocument, String templateId) {
			this.clinicalDocument = clinicalDocument;
			this.templateId = templateId;
		}
		

		// Replaces the first section carrying this template id, or appends the component if none exists
		protected void replaceComponent(POCDMT000040Component3 newComponent) {
			List<POCDMT000040Component3> components = clinicalDocument.getComponent().getStructuredBody().getComponents();
			boolean foundExisting = false;
			for(int i=0; i<components.size(); i++) {
				POCDMT000040Component3 oldComponent = components.get(i);
				// A component matches when any of its section's template ids has a root equal to
				// this wrapper's id.
				boolean match = oldComponent.getSection().getTemplateIds().stream().anyMatch(ii -> ii.getRoot().equals(templateId));
				if(match) {
					// Setting by index keeps the section at its original position. The break means
					// only the first match is replaced, so any later duplicates stay.
					components.set(i, newComponent);
					foundExisting = true;
					break;
				}
			}
			// With no matching section, the new component goes at the end of the body.
			if(!foundExisting) {
				components.add(newComponent);
			}
		}
	}
	
	private static class LanguageWrapper extends VersionedComponentWrapper {
		
		public LanguageWrapper(ClinicalDocument clinicalDocument) {
			super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardLanguageSection.getIdString());
		}

		public void insertComponent(LanguageSection language, Instant editedTime, ServiceActor newAuthor) {
			Boolean needsTranlator = null;
			String languageName = null;
			
			// needsTranlator becomes TRUE only when translation requirements are present.
			// Otherwise it stays null rather than FALSE, and the language name stays null too.
			if(language.getTranslationRequirements() != null) {
				needsTranlator = Boolean.TRUE;
				languageName = language.getTranslationRequirements().getLanguage();
			}
			
			POCDMT000040Component3 languageComponent = mapper.createLanguageComponent(editedTime, newAuthor, needsTranlator, languageName, language.getNationality());
			replaceComponent(languageComponent);

		}
	}
	
	private static class BodyMeasuresWrapper extends VersionedComponentWrapper {
		
		public BodyMeasuresWrapper(ClinicalDocument clinicalDocument) {
			super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardBodyMeasuresSection.getIdString());
		}
		
		/**
		 * BMI, prenatal weight and height are passed in that order. All three sub-objects must be
		 * non-null, since getValue() is called on each.
		 */
		public void insertComponent(BodyMeasuresSection bodyMeasuresSection, Instant editedTime, ServiceActor author) {
			POCDMT000040Component3 physicalDataComponent = mapper.createPhysicalDataComponent(editedTime, author, 
					bodyMeasuresSection.getBodyMassIndex().getValue(),
					bodyMeasuresSection.getPrenatalBodyWeight().getValue(), 
					bodyMeasuresSection.getBodyHeight().getValue());
			
			replaceComponent(physicalDataComponent);
		}
	}
	
	private static class AlcoholDrinkingBehaviourWrapper extends VersionedComponentWrapper {
		
		public AlcoholDrinkingBehaviourWrapper(ClinicalDocument clinicalDocument) {
			super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAlcoholDrinkingBehaviorSection.getIdString());
		}
		
		public void insertComponent(AlcoholDrinkingBehaviorSection alcoholDrinkingBehavior, Instant editedTime, ServiceActor newAuthor) {
			WeeklyAlcoholUnitsConsumption consumptionBefore = alcoholDrinkingBehavior.getWeeklyConsumptionBeforePregnancy();
			// Each amount is null whenever its enclosing consumption object is null, which keeps
			// the argument expressions below free of dereferences.
			IntegerValueWithUnitEnum amountBefore = consumptionBefore != null ? consumptionBefore.getConsumption() : null;
			WeeklyConsumptionDuringPregnancy consumptionDuring = alcoholDrinkingBehavior.getWeeklyConsumptionDuringPregnancy();
			IntegerValueWithUnitEnum amountDuring = consumptionDuring != null ? consumptionDuring.getConsumption() : null;
			
			// Each consumes-alcohol flag is null when its period is missing. Otherwise it is true
			// only for YesNoEnum.TRUE, so a null or any other value gives false.
			// Excessive-drinking weeks are joined with commas, so [12, 14] becomes "12,14". Tweak
			// points are parsed from their string form, e.g. 3 becomes "3" and then 3, and a
			// non-integer text would throw NumberFormatException.
			POCDMT000040Component3 alcoholComponent = mapper.createAlcoholComponent(editedTime, newAuthor, 
					consumptionBefore == null ? null : consumptionBefore.getConsumesAlcohol() == YesNoEnum.TRUE, 
					amountBefore == null ? null : amountBefore.getValue(), 
					consumptionDuring == null ? null : consumptionDuring.getConsumesAlcohol() == YesNoEnum.TRUE, 
					amountDuring == null ? null : amountDuring.getValue(), 
					consumptionDuring == null || consumptionDuring.getExcessiveDrinkingCount() == null ? null : consumptionDuring.getExcessiveDrinkingCount().intValue(), 
					consumptionDuring == null || consumptionDuring.getExcessiveDrinkingWeeks() == null ? null : String.join(",", consumptionDuring.getExcessiveDrinkingWeeks().stream()
							.map(integer -> integer.toString())
							.collect(Collectors.toList())),
					consumptionDuring == null || consumptionDuring.getTweakPoints() == null ? null : Integer.valueOf(consumptionDuring.getTweakPoints().toString()));
			// The regenerated alcohol section overwrites the existing one in place, or is appended
			// if the document has none.
			replaceComponent(alcoholComponent);
        }
	}

}
