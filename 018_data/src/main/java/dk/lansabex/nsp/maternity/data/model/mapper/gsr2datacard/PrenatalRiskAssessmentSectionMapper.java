/*
 * Builds the prenatal risk assessment section of the data card from the six separate prenatal risk
 * assessment records in the aggregated GSR data. fromGsr reads all six, returns null when none
 * exists, and otherwise maps each through its own getRiskAssessmentN method into the matching
 * RiskAssessmentN type. Each of those helpers returns null for a missing record, so the section
 * can hold any subset of the six. All six share the same author shape, a HealthCareOrganization
 * built from the organization name and author id, plus the author time as modification time. The
 * mapper holds no state.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDALowHighValueSet;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.PrenatalRiskAssessmentSection;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment1;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment2AllOfMultiplicityRiskAssessment;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment3;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment4;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment5AllOfPlacentalBiopsiObservation;
import dk.lansabex.nsp.maternity.data.model.v1.RiskAssessment6;

/**
 * The mapper has no fields, so one instance can serve any number of calls.
 */
public class PrenatalRiskAssessmentSectionMapper {
    public PrenatalRiskAssessmentSection fromGsr(AggregatedGSRData gsrData) {
      GSRData.PrenatalRiskAssessment1 prenatalRiskAssessment1 = gsrData.getPrenatalRiskAssessment1();
      GSRData.PrenatalRiskAssessment2 prenatalRiskAssessment2 = gsrData.getPrenatalRiskAssessment2();
      GSRData.PrenatalRiskAssessment3 prenatalRiskAssessment3 = gsrData.getPrenatalRiskAssessment3();
      GSRData.PrenatalRiskAssessment4 prenatalRiskAssessment4 = gsrData.getPrenatalRiskAssessment4();
      GSRData.PrenatalRiskAssessment5 prenatalRiskAssessment5 = gsrData.getPrenatalRiskAssessment5();
      GSRData.PrenatalRiskAssessment6 prenatalRiskAssessment6 = gsrData.getPrenatalRiskAssessment6();
      // The section is dropped entirely only when all six records are absent. A single present
      // record is enough to produce a section whose other five slots are null.
      if (prenatalRiskAssessment1 == null
              && prenatalRiskAssessment2 == null
              && prenatalRiskAssessment3 == null
              && prenatalRiskAssessment4 == null
              && prenatalRiskAssessment5 == null
              && prenatalRiskAssessment6 == null) {
          return null;
      }

      // Mapping all six first and then setting them means the section is built in one chain; each
      // mapped value may be null independently.
      PrenatalRiskAssessmentSection prenatalRiskAssessmentSection = new PrenatalRiskAssessmentSection();
      RiskAssessment1 mappedPrenatalRiskAssessment1 = getRiskAssessment1(prenatalRiskAssessment1);
      RiskAssessment2 mappedPrenatalRiskAssessment2 = getRiskAssessment2(prenatalRiskAssessment2);
      RiskAssessment3 mappedPrenatalRiskAssessment3 = getRiskAssessment3(prenatalRiskAssessment3);
      RiskAssessment4 mappedPrenatalRiskAssessment4 = getRiskAssessment4(prenatalRiskAssessment4);
      RiskAssessment5 mappedPrenatalRiskAssessment5 = getRiskAssessment5(prenatalRiskAssessment5);
      RiskAssessment6 mappedPrenatalRiskAssessment6 = getRiskAssessment6(prenatalRiskAssessment6);

      prenatalRiskAssessmentSection
              .riskAssessment1(mappedPrenatalRiskAssessment1)
              .riskAssessment2(mappedPrenatalRiskAssessment2)
              .riskAssessment3(mappedPrenatalRiskAssessment3)
              .riskAssessment4(mappedPrenatalRiskAssessment4)
              .riskAssessment5(mappedPrenatalRiskAssessment5)
              .riskAssessment6(mappedPrenatalRiskAssessment6)
      ;
      return prenatalRiskAssessmentSection;
    }

    /**
     * Carries the family history, consanguinity and the three procedure request values across
     * unchanged. A null record gives null.
     */
    private RiskAssessment1 getRiskAssessment1(GSRData.PrenatalRiskAssessment1 prenatalRiskAssessment1) {
        if (prenatalRiskAssessment1 == null) {
            return null;
        }
        RiskAssessment1 riskAssessment1 = new RiskAssessment1();

        // The same author construction is repeated in every helper: organization name as name,
        // author id as SOR id.
        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment1.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment1.getAssignedAuthorId());

        riskAssessment1
                .author(author)
                .modifiedTime(prenatalRiskAssessment1.getAuthorTime())
                .familyHistory(prenatalRiskAssessment1.getFamilyHistory())
                .consanguinity(prenatalRiskAssessment1.getConsanguinity())
                .firstTrimesterUltrasoundScanOfFetusRequested(prenatalRiskAssessment1.getFirstTrimesterUltrasoundScanOfFetusProcedureRequest())
                .secondTrimesterUltrasoundScanOfFetusRequested(prenatalRiskAssessment1.getSecondTrimesterUltrasoundScanOfFetusProcedureRequest())
                .prenatalRiskAssessmentRequested(prenatalRiskAssessment1.getAntenatalRiskAssessmentProcedureRequest())
        ;
        return riskAssessment1;
    }

    /**
     * A null record gives null. Otherwise the multiplicity object is always created, even when
     * both the risk factor flag and the comment are null.
     */
    private RiskAssessment2 getRiskAssessment2(GSRData.PrenatalRiskAssessment2 prenatalRiskAssessment2) {
        if (prenatalRiskAssessment2 == null) {
            return null;
        }
        RiskAssessment2 riskAssessment2 = new RiskAssessment2();

        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment2.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment2.getAssignedAuthorId());

        // The boolean for several risk factors goes through GSRDataMapper into the yes/no enum,
        // and the comment is copied as is.
        riskAssessment2
                .author(author)
                .modifiedTime(prenatalRiskAssessment2.getAuthorTime())
                .multiplicityRiskAssessment(
                        new RiskAssessment2AllOfMultiplicityRiskAssessment()
                                .risk(
                                        GSRDataMapper.translateBooleanObjectToYesNoEnum(
                                                prenatalRiskAssessment2.getSeveralRiskFactors()
                                        )
                                )
                                .comment(prenatalRiskAssessment2.getComment())
                )
        ;
        return riskAssessment2;
    }

    /**
     * The double test is reported twice. The completed flag is derived purely from whether a
     * double test timestamp exists, so it is true or false, never null. The completed date is that
     * timestamp's date part, or null.
     */
    private RiskAssessment3 getRiskAssessment3(GSRData.PrenatalRiskAssessment3 prenatalRiskAssessment3) {
        if (prenatalRiskAssessment3 == null) {
            return null;
        }
        RiskAssessment3 riskAssessment3 = new RiskAssessment3();

        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment3.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment3.getAssignedAuthorId());

        // For example, a record with a double test timestamp yields completed true plus that date,
        // and a record without one yields false and a null date. The first trimester scan field
        // carries the scan's date, not a flag.
        riskAssessment3
                .author(author)
                .modifiedTime(prenatalRiskAssessment3.getAuthorTime())
                .doubleTestCompleted(prenatalRiskAssessment3.getDoubleTest() != null)
                .doubleTestCompletedDate(
                        prenatalRiskAssessment3.getDoubleTest() == null
                                ? null
                                : prenatalRiskAssessment3.getDoubleTest().toLocalDate()
                )
                .firstTrimesterUltrasoundScanOfFetusCompleted(
                        prenatalRiskAssessment3.getFirstTrimesterUltrasoundScanOfFetus() == null
                                ? null
                                : prenatalRiskAssessment3.getFirstTrimesterUltrasoundScanOfFetus().toLocalDate()
                )
                .downsScreeningProbabilityAssessment(
                        translate(
                                prenatalRiskAssessment3.getDownsScreeningStatus()
                        )
                )
        ;
        return riskAssessment3;
    }

    /**
     * Null maps to null, Low to LOW and High to HIGH.
     */
    private RiskAssessment3.DownsScreeningProbabilityAssessmentEnum translate(CDALowHighValueSet downsScreeningStatus) {
        if (downsScreeningStatus == null) {
            return null;
        }
        // The switch covers only the two values; any other constant of the value set falls to the
        // default branch.
        switch (downsScreeningStatus) {
            case Low:
                return RiskAssessment3.DownsScreeningProbabilityAssessmentEnum.LOW;
            case High:
                return RiskAssessment3.DownsScreeningProbabilityAssessmentEnum.HIGH;
            // An unexpected status fails the whole section mapping with an
            // IllegalArgumentException instead of being silently dropped.
            default:
                throw new IllegalArgumentException("Unknown downs screening status " + downsScreeningStatus);

        }

    }

    /**
     * Only the second trimester scan is carried, reduced to its date part; a missing scan leaves
     * the field null while the assessment itself is still returned.
     */
    private RiskAssessment4 getRiskAssessment4(GSRData.PrenatalRiskAssessment4 prenatalRiskAssessment4) {
        if (prenatalRiskAssessment4 == null) {
            return null;
        }
        RiskAssessment4 riskAssessment4 = new RiskAssessment4();

        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment4.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment4.getAssignedAuthorId());

        riskAssessment4
                .author(author)
                .modifiedTime(prenatalRiskAssessment4.getAuthorTime())
                .secondTrimesterUltrasoundScanOfFetusCompleted(
                        prenatalRiskAssessment4.getSecondTrimesterUltrasoundScanOfFetus() == null
                                ? null
                                : prenatalRiskAssessment4.getSecondTrimesterUltrasoundScanOfFetus().toLocalDate()
                )
        ;
        return riskAssessment4;
    }

    /**
     * A null record gives null. Otherwise the placental biopsy observation is always created, with
     * its date reduced to the date part and the result copied unchanged.
     */
    private RiskAssessment5 getRiskAssessment5(GSRData.PrenatalRiskAssessment5 prenatalRiskAssessment5) {
        if (prenatalRiskAssessment5 == null) {
            return null;
        }
        RiskAssessment5 riskAssessment5 = new RiskAssessment5();

        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment5.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment5.getAssignedAuthorId());

        // The observation object is set even when both the date and result are null, so consumers
        // see an empty observation rather than none.
        riskAssessment5
                .author(author)
                .modifiedTime(prenatalRiskAssessment5.getAuthorTime())
                .placentalBiopsiObservation(
                        new RiskAssessment5AllOfPlacentalBiopsiObservation()
                                .date(
                                        prenatalRiskAssessment5.getPlacentalBiopsiDate() == null
                                                ? null
                                                : prenatalRiskAssessment5.getPlacentalBiopsiDate().toLocalDate()
                                )
                                .result(prenatalRiskAssessment5.getPlacentalBiopsiResult())
                )
        ;
        return riskAssessment5;
    }

    /**
     * A null record gives null. Otherwise the amniocentesis date and result are placed in an
     * observation object of the same type as the placental biopsy observation in
     * getRiskAssessment5.
     */
    private RiskAssessment6 getRiskAssessment6(GSRData.PrenatalRiskAssessment6 prenatalRiskAssessment6) {
        if (prenatalRiskAssessment6 == null) {
            return null;
        }
        RiskAssessment6 riskAssessment6 = new RiskAssessment6();

        HealthCareOrganization author = new HealthCareOrganization()
                .name(prenatalRiskAssessment6.getAssignedAuthorRepresentedOrganizationName())
                .sorId(prenatalRiskAssessment6.getAssignedAuthorId());

        // As in getRiskAssessment5, the observation is always created and its date keeps only the
        // date part.
        riskAssessment6
                .author(author)
                .modifiedTime(prenatalRiskAssessment6.getAuthorTime())
                .prenatalAmniocentesisiObservation(
                        new RiskAssessment5AllOfPlacentalBiopsiObservation()
                                .date(
                                        prenatalRiskAssessment6.getAntenatalAmniocentesisDate() == null
                                                ? null
                                                : prenatalRiskAssessment6.getAntenatalAmniocentesisDate().toLocalDate()
                                )
                                .result(prenatalRiskAssessment6.getAntenatalAmniocentesisResult())
                )
        ;
        return riskAssessment6;
    }

}
