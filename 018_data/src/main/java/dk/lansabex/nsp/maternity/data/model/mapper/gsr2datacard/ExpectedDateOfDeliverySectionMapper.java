/*
 * Maps the expected-date-of-delivery record of aggregated GSR data into an
 * ExpectedDateOfDeliverySection. fromGsr reads that record once and copies the author, time and
 * remarks directly. It then builds the last-period subsection, passing the menstrual cycle range
 * and the certainty to two private helpers. Date values are reduced to their date part with
 * toLocalDate.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAExpectedDeliveryDateConfidenceValueSet;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;

public class ExpectedDateOfDeliverySectionMapper {

    /**
     * Returns null when the aggregate has no expected-date-of-delivery record, so callers must
     * treat the section as optional. Otherwise the last-period subsection is always created, even
     * if every field in it ends up null.
     */
    public ExpectedDateOfDeliverySection fromGsr(AggregatedGSRData gsrData) {
        GSRData.ExpectedDateOfDelivery gsrExpectedDateOfDelivery = gsrData.getExpectedDateOfDelivery();

        if (gsrExpectedDateOfDelivery == null) {
            return null;
        }

        return new ExpectedDateOfDeliverySection()
            .author(new HealthCareOrganization()
                .sorId(gsrExpectedDateOfDelivery.getAssignedAuthorId())
                .name(gsrExpectedDateOfDelivery.getAssignedAuthorRepresentedOrganizationName())
            )
            .modifiedTime(gsrExpectedDateOfDelivery.getAuthorTime())
            .expectedDateOfDeliveryFromLastPeriod(new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod()
                .lastPeriod(gsrExpectedDateOfDelivery.getLastPeriod() == null ? null :
                    gsrExpectedDateOfDelivery.getLastPeriod().toLocalDate())
                .menstrualCycle(convertMenstrualCycle(gsrExpectedDateOfDelivery))
                .certainty(convertExpectedDeliveryDateConfidenceEnum(
                    gsrExpectedDateOfDelivery.getEstimatedDateOfDeliveryFromLastPeriodInterpretation()))
                .expectedDateOfDelivery(gsrExpectedDateOfDelivery.getEstimatedDateOfDeliveryFromLastPeriod() == null ? null :
                    gsrExpectedDateOfDelivery.getEstimatedDateOfDeliveryFromLastPeriod().toLocalDate())
            )
            .remarks(gsrExpectedDateOfDelivery.getEstimatedDeliveryDateRemarks());
    }

    private ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle convertMenstrualCycle(
        GSRData.ExpectedDateOfDelivery gsrExpectedDateOfDelivery) {
        if (gsrExpectedDateOfDelivery == null) return null;
        // The cycle object is returned even when both bounds are absent, so the section gets an
        // empty range rather than null.
        final ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle cycle = new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriodMenstrualCycle();
        if (gsrExpectedDateOfDelivery.getMenstrualCycleMin() != null) {
            // Bounds arrive as strings and are read as whole days. For example, "28" becomes value
            // 28 with unit D. A non-numeric string makes Integer.parseInt throw
            // NumberFormatException, which aborts the whole fromGsr call.
            final int min = Integer.parseInt(gsrExpectedDateOfDelivery.getMenstrualCycleMin());
            cycle.min(new IntegerValueWithUnitEnum().value(min).unit(UnitEnum.D));
        }
        // The maximum is read independently of the minimum, so either bound can be present alone.
        if (gsrExpectedDateOfDelivery.getMenstrualCycleMax() != null) {
            final int max = Integer.parseInt(gsrExpectedDateOfDelivery.getMenstrualCycleMax());
            cycle.max(new IntegerValueWithUnitEnum().value(max).unit(UnitEnum.D));
        }
        return cycle;
    }

    /**
     * Only an exact string match of the confidence code against the one literal selects EQUIVOCAL.
     * A null confidence leaves certainty unset rather than defaulting it.
     */
    private ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum convertExpectedDeliveryDateConfidenceEnum(
        CDAExpectedDeliveryDateConfidenceValueSet confidence) {
        if (confidence == null) {
            return null;
        } else if (confidence.getCode().equals("64957009")) {
            return ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum.EQUIVOCAL;
        } else {
            // Any other confidence code counts as certain
            return ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum.CERTAIN;
        }
    }
}
