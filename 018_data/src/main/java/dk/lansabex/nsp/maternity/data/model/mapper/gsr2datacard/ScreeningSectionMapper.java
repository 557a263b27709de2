/*
 * Builds the screenings part of the data card from aggregated GSR data, one sub-section per
 * screening. fromGsr always returns a section object and fills each field through a get helper.
 * Each helper returns null when its GSR source is absent; otherwise it copies the author
 * organization and author time, translates the coded result and reduces any date to its date part.
 * The translate overloads, chosen at compile time by the coded value's type, turn CDA value sets
 * into API enums. They pass null through and throw IllegalArgumentException on constants they do
 * not list, which aborts the whole call.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusAntibodyValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDARhesusDValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAScreeningInterpretationExtendedValueSet;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAYesNoValueSet;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardAllOfScreeningsSection;
import dk.lansabex.nsp.maternity.data.model.v1.DateValueUnitScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.FetalRhDAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalAntibodyScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalBloodtypeScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.MaternalRhDScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.PosNegEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeDeclinedScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoDateScreeningSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.math.BigDecimal;

public class ScreeningSectionMapper {

    /**
     * The result is never null, even when every GSR screening is missing; in that case all of its
     * fields are null.
     */
    public DataCardAllOfScreeningsSection fromGsr(AggregatedGSRData gsrData) {
        DataCardAllOfScreeningsSection screeningsSection = new DataCardAllOfScreeningsSection();
        // Hepatitis B, HIV and syphilis use the three-valued mapper that accepts Declined.
        // Chlamydia, gonorrhea, streptococcus group B and hemoglobinopathy use the two-valued
        // mapper, where Declined throws. MRSA and anti-D each resolve to the
        // getYesNoDateScreeningSection overload matching their argument's type.
        screeningsSection
                .hepatitisB(getPositiveNegativeDeclinedScreening(gsrData.getAntenatalHepatitisBScreening()))
                .hiv(getPositiveNegativeDeclinedScreening(gsrData.getAntenatalHIVScreening()))
                .syphilis(getPositiveNegativeDeclinedScreening(gsrData.getAntenatalSyphilisScreening()))
                .chlamydia(getPositiveNegativeScreening(gsrData.getAntenatalChlamydiaScreening()))
                .gonorrhea(getPositiveNegativeScreening(gsrData.getAntenatalGonorrheaScreening()))
                .streptococcusGroupB(getPositiveNegativeScreening(gsrData.getAntenatalStreptococcusScreening()))
                .hemoglobinopathy(getPositiveNegativeScreening(gsrData.getAntenatalHemoglobinopathyScreening()))
                .fetalRhDAntibody(getFetalRhDAntibody(gsrData.getChildRhesustypeAndAntibodyScreening()))
                .vitaminDConsumption(getDateValueUnitScreeningSection(gsrData.getVitaminDConsumption()))
                .diabetesWeek18To20(getDateValueUnitScreeningSection(gsrData.getDiabetesScreeningWeek18_20()))
                .diabetesWeek28To30(getDateValueUnitScreeningSection(gsrData.getDiabetesScreeningWeek28_30()))
                .diabetesGlycosuria(getDateValueUnitScreeningSection(gsrData.getDiabetesScreeningGlycosuria()))
                .mrsaSwap(getYesNoDateScreeningSection(gsrData.getMRSA()))
                .maternalRhD(getMaternalRhD(gsrData.getMotherRhesustypeScreening()))
                .maternalBloodtype(getMaternalBloodtype(gsrData.getMotherBloodtypeTakenScreening()))
                .maternalAntibody(getMaternalAntibody(gsrData.getAntibodyScreeningMother()))
                .antiDImmunoglobulinGiven(getYesNoDateScreeningSection(gsrData.getAntiD()));
        return screeningsSection;
    }

    private MaternalAntibodyScreeningSection getMaternalAntibody(GSRData.AntibodyScreening antibodyScreeningMother) {
        if (antibodyScreeningMother == null) {
            return null;
        }

        // Every helper builds the author the same way: the represented organization name, with the
        // assigned author id used as the SOR id.
        HealthCareOrganization author = new HealthCareOrganization()
                .name(antibodyScreeningMother.getAssignedAuthorRepresentedOrganizationName())
                .sorId(antibodyScreeningMother.getAssignedAuthorId());

        MaternalAntibodyScreeningSection maternalAntibodyScreeningSection = new MaternalAntibodyScreeningSection();
        // The antibody result goes through whichever translate overload matches the declared type
        // of this screening's result.
        maternalAntibodyScreeningSection.author(author).modifiedTime(antibodyScreeningMother.getAuthorTime())
                .irregularBloodGroupAntibodyPresent(translate(antibodyScreeningMother.getScreeningResult()));

        return maternalAntibodyScreeningSection;
    }

    private MaternalBloodtypeScreeningSection getMaternalBloodtype(GSRData.YesNoScreening motherBloodtypeTakenScreening) {
        if (motherBloodtypeTakenScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(motherBloodtypeTakenScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(motherBloodtypeTakenScreening.getAssignedAuthorId());

        MaternalBloodtypeScreeningSection maternalBloodtypeScreeningSection = new MaternalBloodtypeScreeningSection();
        // Only whether a blood sample was taken is recorded, as a yes/no value translated from the
        // screening result.
        maternalBloodtypeScreeningSection.author(author).modifiedTime(motherBloodtypeTakenScreening.getAuthorTime())
                .bloodSampleTaken(translate(motherBloodtypeTakenScreening.getScreeningResult()));
        return maternalBloodtypeScreeningSection;
    }

    private MaternalRhDScreeningSection getMaternalRhD(GSRData.RhesusTypeScreening motherRhesustypeScreening) {
        if (motherRhesustypeScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(motherRhesustypeScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(motherRhesustypeScreening.getAssignedAuthorId());

        MaternalRhDScreeningSection maternalRhDScreeningSection = new MaternalRhDScreeningSection();
        // The rhesus type goes through the translate overload matching the result's declared type,
        // so unlisted constants throw there.
        maternalRhDScreeningSection.author(author).modifiedTime(motherRhesustypeScreening.getAuthorTime())
                .rhesusType(translate(motherRhesustypeScreening.getScreeningResult()));
        return maternalRhDScreeningSection;
    }

    /**
     * This overload is for the AntiD record: the value and the date come from its own anti-D
     * fields rather than from a screening result, and the date keeps only its date part.
     */
    private YesNoDateScreeningSection getYesNoDateScreeningSection(GSRData.AntiD antiD) {
        if (antiD == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(antiD.getAssignedAuthorRepresentedOrganizationName())
                .sorId(antiD.getAssignedAuthorId());

        YesNoDateScreeningSection yesNoDateScreeningSection = new YesNoDateScreeningSection();
        yesNoDateScreeningSection.author(author)
                .modifiedTime(antiD.getAuthorTime())
                .value(translate(antiD.getAntiD()))
                .date(antiD.getAntiDDate() == null ? null :
                        antiD.getAntiDDate().toLocalDate());
        return yesNoDateScreeningSection;
    }

    /**
     * This overload serves general yes/no screenings such as MRSA: the result is translated to
     * yes/no, and the screening date is reduced to its date part or left null.
     */
    private YesNoDateScreeningSection getYesNoDateScreeningSection(GSRData.YesNoScreening yesNoScreening) {
        if (yesNoScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(yesNoScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(yesNoScreening.getAssignedAuthorId());

        YesNoDateScreeningSection yesNoDateScreeningSection = new YesNoDateScreeningSection();
        yesNoDateScreeningSection.author(author)
                .modifiedTime(yesNoScreening.getAuthorTime())
                .value(translate(yesNoScreening.getScreeningResult()))
                .date(yesNoScreening.getScreeningDate() == null ? null :
                        yesNoScreening.getScreeningDate().toLocalDate());
        return yesNoDateScreeningSection;
    }

    /**
     * No maps to FALSE and Yes to TRUE; null stays null, and any other constant throws.
     */
    private YesNoEnum translate(CDAYesNoValueSet yesNoValueSet) {
        if (yesNoValueSet == null) {
            return null;
        }
        switch (yesNoValueSet) {
            case No:
                return YesNoEnum.FALSE;
            case Yes:
                return YesNoEnum.TRUE;
            default:
                throw new IllegalArgumentException("Unknown yes/no value " + yesNoValueSet);
        }
    }

    /**
     * Combines the parsed numeric value, the unit exactly as given in the screening result, and
     * the date; fromGsr uses it for vitamin D and the three diabetes screenings.
     */
    private DateValueUnitScreeningSection getDateValueUnitScreeningSection(GSRData.ValueAndUnitScreening valueAndUnitScreening) {
        if (valueAndUnitScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(valueAndUnitScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(valueAndUnitScreening.getAssignedAuthorId());

        DateValueUnitScreeningSection dateValueUnitScreeningSection = new DateValueUnitScreeningSection();
        dateValueUnitScreeningSection.author(author)
                .modifiedTime(valueAndUnitScreening.getAuthorTime())
                .value(getValue(valueAndUnitScreening))
                .unit(valueAndUnitScreening.getScreeningResult() == null ? null :
                        valueAndUnitScreening.getScreeningResult().getUnit())
                .date(valueAndUnitScreening.getDate() == null ? null :
                        valueAndUnitScreening.getDate().toLocalDate());
        return dateValueUnitScreeningSection;
    }

    /**
     * The textual result is parsed as a double, and BigDecimal.valueOf then uses the double's
     * canonical string. For example, "5.60" becomes 5.6 and "7" becomes 7.0. Non-numeric text
     * makes Double.parseDouble throw NumberFormatException; a missing screening, result or value
     * yields null.
     */
    private BigDecimal getValue(GSRData.ValueAndUnitScreening valueAndUnitScreening) {
        if (valueAndUnitScreening == null ||
                valueAndUnitScreening.getScreeningResult() == null ||
                valueAndUnitScreening.getScreeningResult().getValue() == null) {
            return null;
        }
        return BigDecimal.valueOf(Double.parseDouble(valueAndUnitScreening.getScreeningResult().getValue()));
    }

    /**
     * Fetal antibodies and fetal rhesus type come from the same GSR record but are translated
     * separately, so either one can be null on its own.
     */
    private FetalRhDAntibodyScreeningSection getFetalRhDAntibody(GSRData.ChildRhesustypeAndAntibodyScreening childRhesustypeAndAntibodyScreening) {
        if (childRhesustypeAndAntibodyScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(childRhesustypeAndAntibodyScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(childRhesustypeAndAntibodyScreening.getAssignedAuthorId());

        FetalRhDAntibodyScreeningSection fetalRhDAntibodyScreeningSection = new FetalRhDAntibodyScreeningSection();
        fetalRhDAntibodyScreeningSection.author(author)
                .modifiedTime(childRhesustypeAndAntibodyScreening.getAuthorTime())
                .antiDIsoimmunizationAffectingPregnancy(translate(childRhesustypeAndAntibodyScreening.getAntibodies()))
                .rhesusType(translate(childRhesustypeAndAntibodyScreening.getRhesusDType()));

        return fetalRhDAntibodyScreeningSection;
    }

    /**
     * RhD negative maps to NEGATIVE and RhD positive to POSITIVE; null stays null, and any other
     * constant throws.
     */
    private PosNegEnum translate(CDARhesusDValueSet rhesusDType) {
        if (rhesusDType == null) {
            return null;
        }

        switch (rhesusDType) {
            case RhD_negative:
                return PosNegEnum.NEGATIVE;
            case RhD_positive:
                return PosNegEnum.POSITIVE;
            default:
                throw new IllegalArgumentException("Unknown rhesus D type " + rhesusDType);
        }
    }

    /**
     * Absent antibodies become NEGATIVE and present ones POSITIVE, reusing the same PosNegEnum as
     * the rhesus type.
     */
    private PosNegEnum translate(CDARhesusAntibodyValueSet antibodies) {
        if (antibodies == null) {
            return null;
        }

        switch (antibodies) {
            case RhesusAntibodyAbsent:
                return PosNegEnum.NEGATIVE;
            case RhesusAntibodyPresent:
                return PosNegEnum.POSITIVE;
            default:
                throw new IllegalArgumentException("Unknown value for present antibodies " + antibodies);
        }
    }

    /**
     * This is the three-valued variant, whose result may be positive, negative or declined;
     * otherwise it matches the two-valued variant field for field.
     */
    private PositiveNegativeDeclinedScreeningWithDateSection getPositiveNegativeDeclinedScreening(GSRData.AntenatalScreening antenatalScreening) {
        if (antenatalScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(antenatalScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(antenatalScreening.getAssignedAuthorId());

        PositiveNegativeDeclinedScreeningWithDateSection positiveNegativeDeclinedScreeningWithDateSection = new PositiveNegativeDeclinedScreeningWithDateSection();
        positiveNegativeDeclinedScreeningWithDateSection.author(author)
                .modifiedTime(antenatalScreening.getAuthorTime())
                .result(translate(antenatalScreening.getScreeningResult()))
                .date(antenatalScreening.getScreeningDate() == null ? null :
                        antenatalScreening.getScreeningDate().toLocalDate());
        return positiveNegativeDeclinedScreeningWithDateSection;
    }

    /**
     * Declined, Negative and Positive map one-to-one; null stays null, and any other constant
     * throws.
     */
    private PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum translate(CDAScreeningInterpretationExtendedValueSet screeningInterpretationExtendedValueSet) {
        if (screeningInterpretationExtendedValueSet == null) {
            return null;
        }

        switch (screeningInterpretationExtendedValueSet) {
            case Declined:
                return PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.DECLINED;
            case Negative:
                return PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.NEGATIVE;
            case Positive:
                return PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum.POSITIVE;
            default:
                throw new IllegalArgumentException("Unknown screening interpretation value " + screeningInterpretationExtendedValueSet);
        }
    }

    /**
     * This variant takes the same GSR screening type as the declined-capable one but narrows the
     * result to positive or negative.
     */
    private PositiveNegativeScreeningWithDateSection getPositiveNegativeScreening(GSRData.AntenatalScreening antenatalScreening) {
        if (antenatalScreening == null) {
            return null;
        }

        HealthCareOrganization author = new HealthCareOrganization()
                .name(antenatalScreening.getAssignedAuthorRepresentedOrganizationName())
                .sorId(antenatalScreening.getAssignedAuthorId());

        PositiveNegativeScreeningWithDateSection positiveNegativeScreeningWithDateSection = new PositiveNegativeScreeningWithDateSection();
        positiveNegativeScreeningWithDateSection.author(author)
                .modifiedTime(antenatalScreening.getAuthorTime())
                .result(translateToPosNeg(antenatalScreening.getScreeningResult()))
                .date(antenatalScreening.getScreeningDate() == null ? null :
                        antenatalScreening.getScreeningDate().toLocalDate());
        return positiveNegativeScreeningWithDateSection;
    }

    /**
     * Declined is not listed here, so a declined result falls to the default branch and throws
     * IllegalArgumentException, aborting fromGsr for the whole card.
     */
    private PosNegEnum translateToPosNeg(CDAScreeningInterpretationExtendedValueSet screeningInterpretationExtendedValueSet) {
        if (screeningInterpretationExtendedValueSet == null) {
            return null;
        }

        switch (screeningInterpretationExtendedValueSet) {
            case Negative:
                return PosNegEnum.NEGATIVE;
            case Positive:
                return PosNegEnum.POSITIVE;
            default:
                throw new IllegalArgumentException("Unknown screening interpretation value " + screeningInterpretationExtendedValueSet);
        }
    }

}
