/*
 * Converts the previous-abortions section of the aggregated GSR data into the data card model.
 * fromGsr copies the author and modification time, then maps each earlier abortion to a year,
 * gestation length, type and indication. Gestation lengths given in days are changed to whole
 * weeks by mapToWeek. Abortion codes are translated to the API enum, and an unknown code aborts
 * the mapping.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAAbortionValueSet;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSection;
import dk.lansabex.nsp.maternity.data.model.v1.PreviousAbortionsSectionAllOfAbortions;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;

import java.util.stream.Collectors;

/**
 * The mapper has no state; both helpers are pure functions of their argument apart from the fluent
 * setters mapToWeek calls.
 */
public class PreviousAbortSectionMapper {

    /**
     * Returns null when the section is absent. Otherwise every listed abortion becomes one entry
     * in the same order.
     */
    public PreviousAbortionsSection fromGsr(AggregatedGSRData gsrData) {
        GSRData.PreviousAbortionSection gsrPreviousAbortions = gsrData.getPreviousAbortionsSection();
        if (gsrPreviousAbortions == null) {
            return null;
        }
        return new PreviousAbortionsSection()
                .author(
                        new HealthCareOrganization()
                                .sorId(gsrPreviousAbortions.getAssignedAuthorId())
                                .name(gsrPreviousAbortions.getAssignedAuthorRepresentedOrganizationName())
                )
                .modifiedTime(gsrPreviousAbortions.getAuthorTime())
                .abortions(
                        gsrPreviousAbortions.getPreviousAbortions().stream()
                                .map(previousAbortion ->
                                    new PreviousAbortionsSectionAllOfAbortions()
                                            .year(previousAbortion.getYearOfAbortion())
                                            .gestationLength(
                                                    mapToWeek(
                                                            Cda2ApiCommons.convertToIntegerValueWithEnum(
                                                                    previousAbortion.getGestationLength()
                                                            )
                                                    )
                                            )
                                            .type(
                                                    translate(previousAbortion.getAbortionCode())
                                            )
                                            .indication(previousAbortion.getAbortionIndication())
                                )
                                .collect(Collectors.toList())
                );
    }

    /**
     * Only a value whose unit is days and whose value is present is converted. Every other unit,
     * or a missing value, is returned exactly as received.
     */
    private IntegerValueWithUnitEnum mapToWeek(IntegerValueWithUnitEnum gestationLengthDays) {
        if (gestationLengthDays == null) {
            return null;
        }
        if (gestationLengthDays.getUnit() != null
                && gestationLengthDays.getUnit().equals(UnitEnum.D)
                && gestationLengthDays.getValue() != null) {
            // The fluent setters are called on the incoming object, and integer division
            // truncates. For example, 66 days gives 66 / 7 = 9, so 9 weeks; 6 days gives 0 weeks.
            return gestationLengthDays.value(gestationLengthDays.getValue().intValue() / 7)
                    .unit(UnitEnum.W);
        }
        return gestationLengthDays;
    }

    /**
     * Null maps to null, induced and spontaneous codes to their enum values.
     */
    private PreviousAbortionsSectionAllOfAbortions.TypeEnum translate(CDAAbortionValueSet abortionCode) {
        if (abortionCode == null) {
            return null;
        }
        switch (abortionCode) {
            case InducedAbortion:
                return PreviousAbortionsSectionAllOfAbortions.TypeEnum.INDUCED;
            case SpontaneousAbortion:
                return PreviousAbortionsSectionAllOfAbortions.TypeEnum.SPONTANEOUS;
            // Any other abortion code throws, so one unrecognised entry makes the whole section
            // mapping fail.
            default:
                throw new IllegalArgumentException("Unknown type of abortion code " + abortionCode);
        }
    }
}
