/*
 * Converts the previous-births section of aggregated GSR data into the API's
 * PreviousBirthsSection. fromGsr builds the author organization and modified time, then hands the
 * section to getPreviousBirthsFromGsr. That method maps each earlier birth, derives the week-based
 * gestation values from the day count, and maps each child through the translate overloads. A
 * missing section yields null. Any coded value the translate methods do not list raises an
 * IllegalArgumentException, which propagates out of the stream and aborts the whole mapping.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDABirthOutcomesValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDASexOfBabyValueSet;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfBirths;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousBirthsSectionAllOfChildren;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.util.List;
import java.util.stream.Collectors;

public class PreviousBirthsSectionMapper {

    public PreviousBirthsSection fromGsr(AggregatedGSRData gsrData) {
        GSRData.PreviousBirthsSection previousBirthSection = gsrData.getPreviousBirthSection();
        // No source section means no card section at all: null is returned rather than an empty
        // object, so callers must handle a null result.
        if (previousBirthSection == null) {
            return null;
        }

        List<PreviousBirthsSectionAllOfBirths> previousBirths = getPreviousBirthsFromGsr(previousBirthSection);

        // The author organization is taken from the section's represented organization name, with
        // the assigned author id used as its SOR id.
        return new PreviousBirthsSection()
                .author(new HealthCareOrganization()
                        .name(previousBirthSection.getAssignedAuthorRepresentedOrganizationName())
                        .sorId(previousBirthSection.getAssignedAuthorId()))
                .modifiedTime(previousBirthSection.getAuthorTime())
                .births(previousBirths);
    }

    private List<PreviousBirthsSectionAllOfBirths> getPreviousBirthsFromGsr(GSRData.PreviousBirthsSection previousBirthsSection) {
        return previousBirthsSection.getPreviousBirths().stream()
                .map(gsrPreviousBirth -> {
                    // Gestation length is converted once and reused for all three gestation
                    // fields, so the day, week and string forms always come from the same day
                    // count.
                    IntegerValueWithUnitEnum gestationLengthDays = Cda2ApiCommons.convertToIntegerValueWithEnum(gsrPreviousBirth.getGestationLength());
                    return new PreviousBirthsSectionAllOfBirths()
                            .birthPlace(gsrPreviousBirth.getBirthPlace() == null ?
                                    null : gsrPreviousBirth.getBirthPlace().getName())
                            .birthSummary(gsrPreviousBirth.getBirthSummary())
                            .year(gsrPreviousBirth.getYearOfBirth())
                            .gestationLength(gestationLengthDays)
                            .gestationLengthWeeks(getGestationLengthWeeks(gestationLengthDays))
                            .gestationLengthString(getGestationLengthString(gestationLengthDays))
                            .pregnancySummary(gsrPreviousBirth.getPregnancySummary())
                            .subjectiveBirthExperience(gsrPreviousBirth.getBirthSubjectiveExperience() == null ?
                                    null :
                                    PreviousBirthsSectionAllOfBirths.SubjectiveBirthExperienceEnum.fromValue(gsrPreviousBirth.getBirthSubjectiveExperience().name().toLowerCase()))
                            .puerperalSepsis(gsrPreviousBirth.getPuerperiet() == null ? null :
                                    YesNoEnum.fromValue(gsrPreviousBirth.getPuerperiet()))
                            .children(gsrPreviousBirth.getChildren() == null ? null :
                                    gsrPreviousBirth.getChildren().stream()
                                            .map(previousBirthChild ->
                                                    new PreviousBirthsSectionAllOfChildren()
                                                            .birthWeight(Cda2ApiCommons.convertToIntegerValueWithEnum(previousBirthChild.getBirthWeight()))
                                                            .childsCurrentHealthStatus(previousBirthChild.getChildHealthStatus())
                                                            .outcome(translate(previousBirthChild.getPregnancyOutcome()))
                                                            .sex(translate(previousBirthChild.getSexOfBaby())))
                                            .collect(Collectors.toList())
                            );
                })
                .collect(Collectors.toList());
    }

    /**
     * Formats the day count as weeks+days. For example, 275 days gives 275/7 = 39 and 275%7 = 2,
     * which is "39+2". A null input or null value gives null.
     */
    private String getGestationLengthString(IntegerValueWithUnitEnum gestationLengthDays) {
        if (gestationLengthDays == null || gestationLengthDays.getValue() == null) {
            return null;
        }
        int days = gestationLengthDays.getValue();
        return (days/ 7) + "+" + (days % 7);
    }

    /**
     * Whole weeks come from integer division, so the leftover days are truncated: 275 days becomes
     * 39 with unit W.
     */
    private IntegerValueWithUnitEnum getGestationLengthWeeks(IntegerValueWithUnitEnum gestationLength) {
        return gestationLength != null && gestationLength.getValue() != null ?
                new IntegerValueWithUnitEnum().value(gestationLength.getValue() / 7).unit(UnitEnum.W) :
                null;
    }

    /**
     * Only live and still births are mapped. Null passes through as null, and any other constant
     * throws, which aborts fromGsr.
     */
    private PreviousBirthsSectionAllOfChildren.OutcomeEnum translate(CDABirthOutcomesValueSet pregnancyOutcome) {
        if (pregnancyOutcome == null) {
            return null;
        }

        switch (pregnancyOutcome) {
            case Livebirth:
                return PreviousBirthsSectionAllOfChildren.OutcomeEnum.LIVEBIRTH;
            case Stillbirth:
                return PreviousBirthsSectionAllOfChildren.OutcomeEnum.STILLBIRTH;
            default:
                throw new IllegalArgumentException("Unknown pregnancy outcome type " + pregnancyOutcome);
        }
    }

    /**
     * Only female and male are mapped. Null passes through as null, and any other constant throws,
     * which aborts fromGsr.
     */
    private PreviousBirthsSectionAllOfChildren.SexEnum translate(CDASexOfBabyValueSet sexOfBaby) {
        if (sexOfBaby == null) {
            return null;
        }

        switch (sexOfBaby) {
            case FemaleBaby:
                return PreviousBirthsSectionAllOfChildren.SexEnum.FEMALE;
            case MaleBaby:
                return PreviousBirthsSectionAllOfChildren.SexEnum.MALE;
            default:
                throw new IllegalArgumentException("Unknown sex of baby type " + sexOfBaby);
        }
    }


}
