/*
 * Converts a PreviousAbortionsSection into the previous-abortions CDA component. Each API abortion
 * becomes a PreviousAbortion carrying its year and indication, plus a gestation length in days
 * placed in either the induced or the spontaneous slot according to its type. The list goes to the
 * inherited mapper, and the resulting component goes to replaceComponent. Lengths in weeks, or
 * with no unit, are multiplied by seven, while any other unit ends the whole insert with an
 * IllegalArgumentException.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.PreviousAbortion;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfAbortions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class PreviousAbortionsWrapper extends VersionedComponentWrapper {


	public PreviousAbortionsWrapper(ClinicalDocument clinicalDocument) {
		super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardPreviousAbortionsSection.getIdString());

	}

	public void insertComponent(PreviousAbortionsSection previousAbortionsSection, Instant editedTime, ServiceActor newAuthor) {
		POCDMT000040Component3 prebiousAbortionsComponent =
				mapper.createPreviousAbortionsComponent(
						editedTime,
						newAuthor,
						translate(previousAbortionsSection.getAbortions())
				);

		replaceComponent(prebiousAbortionsComponent);
	}

	private List<PreviousAbortion> translate(List<PreviousAbortionsSectionAllOfAbortions> abortions) {
		// A null list passes null on to the mapper; an empty list produces an empty list.
		if(abortions == null) return null;
		List<PreviousAbortion> previousAbortions = new ArrayList<>();


		for(PreviousAbortionsSectionAllOfAbortions abortion : abortions) {
			IntegerValueWithUnitEnum gestationLength = abortion.getGestationLength();
			// At most one of the two day arguments is non-null; an abortion whose type is null,
			// or neither INDUCED nor SPONTANEOUS, gets null in both.
			PreviousAbortion previousAbortion = new PreviousAbortion(
					abortion.getYear(),
					getProvokedAbortionDays(abortion, gestationLength),
					getSpontaneousAbortionDays(abortion, gestationLength),
					abortion.getIndication()
					);
			previousAbortions.add(previousAbortion);
		}

		return previousAbortions;
	}

	private Integer getSpontaneousAbortionDays(PreviousAbortionsSectionAllOfAbortions abortion, IntegerValueWithUnitEnum gestationLength) {
		if(!PreviousAbortionsSectionAllOfAbortions.TypeEnum.SPONTANEOUS.equals(abortion.getType())) {
			return null;
		}
		return getDays(gestationLength);
	}

	private Integer getProvokedAbortionDays(PreviousAbortionsSectionAllOfAbortions abortion, IntegerValueWithUnitEnum gestationLength) {
		if(!PreviousAbortionsSectionAllOfAbortions.TypeEnum.INDUCED.equals(abortion.getType())) {
			return null;
		}
		return getDays(gestationLength);
	}

	/**
	 * Returns days: value 12 with unit WK, NULL or none gives 84, while
	 * value 10 with unit D gives 10. A null length or a null value gives null.
	 */
	private Integer getDays(IntegerValueWithUnitEnum gestationLength) {
		if(gestationLength == null || gestationLength.getValue() == null) return null;
		if(gestationLength.getUnit() == null) return gestationLength.getValue().intValue() * 7; // not specified, assume weeks
		switch(gestationLength.getUnit()) {
			// Units other than days and weeks throw an exception naming the unit received, and
			// that exception escapes insertComponent uncaught.
			case CM:
			case G:
			case KG:
			case G_WK:
			case H_WK:
			case KG_M2:
				throw new IllegalArgumentException(String.format("Forventet enhed er Dage eller Uge. Fik %s", gestationLength.getUnit()));
			case D:
				return gestationLength.getValue();
			case NULL:
			case WK:
			default:
				return gestationLength.getValue().intValue() *7;
		}
	}
}
