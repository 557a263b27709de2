/*
 * Converts a PreviousBirthsSection into the previous-births CDA component. Each API birth becomes
 * a PreviousBirth with its year, raw gestation length value, place, summaries, birth experience,
 * puerperal sepsis as text and its children. Each child is reduced to a stillbirth flag, gender,
 * weight value and health status. Private translate overloads, chosen by argument type, do the
 * conversions before the inherited mapper builds the component for replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.GenderType;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.PerceivedQualityOfBirthType;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.PreviousBirth;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.PreviousBornChild;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirths;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfChildren;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class PreviousBirthsWrapper extends VersionedComponentWrapper {


	public PreviousBirthsWrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPreviousBirthsSection.getIdString());

	}

	public void insertComponent(PreviousBirthsSection previousBirthsSection, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component3 prebiousBirthsComponent =
				mapper.createPreviousBirthsComponent(
						editedTime,
						newAuthor,
						translate(previousBirthsSection.getBirths())
		);

		replaceComponent(prebiousBirthsComponent);
	}

	private List<PreviousBirth> translate(List<PreviousBirthsSectionAllOfBirths> births) {
		if(births == null) return null;
		List<PreviousBirth> previousBirths = new ArrayList<>();
		for(PreviousBirthsSectionAllOfBirths birth : births) {
			// The first argument is the constant 0 for every birth. Gestation length here, and
			// birth weight below, pass only their value, with any unit dropped and no conversion
			// applied.
			PreviousBirth previousBirth = new PreviousBirth(
					0,
					birth.getYear(),
					birth.getGestationLength() == null ? null : birth.getGestationLength().getValue(),
							translate(birth.getBirthPlace()),
							birth.getPregnancySummary(),
							birth.getBirthSummary(),
							translate(birth.getSubjectiveBirthExperience()),
							birth.getPuerperalSepsis() == null ? null : birth.getPuerperalSepsis().toString(),
									translateChildren(birth.getChildren())
			);
			previousBirths.add(previousBirth);
		}
		return previousBirths;
	}

	private Location translate(String birthPlace) {
		if(birthPlace == null) return null;
		// Only the free-text place is set, in the third constructor position; all other Location
		// fields stay null.
		Location l = new Location(null, null, birthPlace, null, null, null, null);
		return l;
	}

	private PerceivedQualityOfBirthType translate(PreviousBirthsSectionAllOfBirths.SubjectiveBirthExperienceEnum experience) {
		if(experience == null) return null;
		switch(experience) {
			case BAD: return PerceivedQualityOfBirthType.BAD;
			case GOOD: return PerceivedQualityOfBirthType.GOOD;
			// NORMAL maps to NEUTRAL, and BAD and GOOD map by name; null or NULL give null.
			case NORMAL: return PerceivedQualityOfBirthType.NEUTRAL;
			case NULL:
			default:
				return null;
		}
	}

	/**
	 * Named apart from translate because an overload taking
	 * List<PreviousBirthsSectionAllOfChildren> would have the same erasure as
	 * translate(List<PreviousBirthsSectionAllOfBirths>) and would not compile.
	 */
	private List<PreviousBornChild> translateChildren(List<PreviousBirthsSectionAllOfChildren> children) {
		if(children == null) return null;
		List<PreviousBornChild> previousBornChildren = new ArrayList<>();
		for(PreviousBirthsSectionAllOfChildren child : children) {
			PreviousBornChild previousBornChild = new PreviousBornChild(
					child.getOutcome() == null ? null : PreviousBirthsSectionAllOfChildren.OutcomeEnum.STILLBIRTH.equals(child.getOutcome()),
							translate(child.getSex()),
							child.getBirthWeight() == null ? null : child.getBirthWeight().getValue(),
							child.getChildsCurrentHealthStatus()
			);
			previousBornChildren.add(previousBornChild);
		}
		return previousBornChildren;
	}

	private GenderType translate(PreviousBirthsSectionAllOfChildren.SexEnum sexEnum) {
		if(sexEnum == null) return null;

		switch(sexEnum) {
			// FEMALE becomes GIRL and MALE becomes BOY; null or NULL leave the gender unset.
			case FEMALE: return GenderType.GIRL;
			case MALE: return GenderType.BOY;
			case NULL:
			default:
				return null;
		}
	}
}
