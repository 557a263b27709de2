/*
 * Checks the values DataCardResponseDecorator derives on a data card. The offset date comes from
 * the last period or, when present, from the ultrasound term date, and from it come the due date,
 * gestation age, week, trimester and months into pregnancy. The length of a work-environment
 * exposure is derived too. Dates are set relative to LocalDate.now(), so the expected counts hold
 * on any day.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.UltrasoundSection;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSection;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMother;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class DataCardResponseDecoratorTest {

    /**
     * Builds a card whose only input is the last period date, nested under the
     * expected-date-of-delivery section.
     */
    private static DataCard cardWithLastPeriod(LocalDate lastPeriod) {
        return new DataCard().expectedDateOfDeliverySection(new ExpectedDateOfDeliverySection()
                .expectedDateOfDeliveryFromLastPeriod(
                        new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod().lastPeriod(lastPeriod)));
    }

    @Test
    void pregnancyIsCountedFromTheLastPeriod() {
        // 45 days is 6 weeks and 3 days, so the gestation age is 6+3, the current week is 7 and
        // the due date is the last period plus 280 days.
        LocalDate lastPeriod = LocalDate.now().minusDays(45);

        ExpectedDateOfDeliverySection section = DataCardResponseDecorator
                .decorateDataCardResponse(cardWithLastPeriod(lastPeriod)).getExpectedDateOfDeliverySection();

        assertEquals(lastPeriod, section.getOffsetDate());
        assertEquals(lastPeriod.plusDays(280), section.getDateOfDelivery());
        assertEquals("6+3", section.getGestationAge());
        assertEquals(7, section.getWeek());
        assertEquals(1, section.getTrimester());
        // Months are the days divided by 30.42, compared with a tolerance because they are
        // doubles.
        assertEquals(45 / 30.42, section.getMonthsIntoPregnancy(), 1e-9);
    }

    @Test
    void anUltrasoundTermDateWinsOverTheLastPeriod() {
        // The term is 100 days ahead, so the offset is 280 - 100 = 180 days ago, which is 25 weeks
        // and 5 days; the last period 10 days ago is not used.
        LocalDate term = LocalDate.now().plusDays(100);
        DataCard card = cardWithLastPeriod(LocalDate.now().minusDays(10))
                .ultrasoundSection(new UltrasoundSection().expectedDateOfDeliveryFromPrenatalUltrasoundScan(term));

        ExpectedDateOfDeliverySection section = DataCardResponseDecorator.decorateDataCardResponse(card)
                .getExpectedDateOfDeliverySection();

        assertEquals(term.minusDays(280), section.getOffsetDate());
        // calculateOffsetDate, called on its own, gives the same offset.
        assertEquals(term.minusDays(280), DataCardResponseDecorator.calculateOffsetDate(card));
        assertEquals(term, section.getDateOfDelivery());
        assertEquals("25+5", section.getGestationAge());
    }

    @Test
    void trimestersChangeAfterTwelveAndTwentyEightWeeks() {
        // Boundary pairs: day 83 is 11+6 and day 84 is 12+0; day 195 is 27+6 and day 196 is 28+0.
        int[][] daysAndTrimester = {{83, 1}, {84, 2}, {195, 2}, {196, 3}};
        for (int[] dt : daysAndTrimester) {
            DataCard card = DataCardResponseDecorator.decorateDataCardResponse(
                    cardWithLastPeriod(LocalDate.now().minusDays(dt[0])));
            assertEquals(dt[1], card.getExpectedDateOfDeliverySection().getTrimester(), "day " + dt[0]);
        }
    }

    @Test
    void withoutDatesNothingIsDerivedButTheFirstTrimester() {
        ExpectedDateOfDeliverySection section = DataCardResponseDecorator
                .decorateDataCardResponse(new DataCard().expectedDateOfDeliverySection(new ExpectedDateOfDeliverySection()))
                .getExpectedDateOfDeliverySection();

        assertNull(section.getOffsetDate());
        assertNull(section.getGestationAge());
        assertNull(section.getWeek());
        // Trimester and months still get the values 1 and 0.0, while offset, gestation age and
        // week stay null.
        assertEquals(1, section.getTrimester());
        assertEquals(0d, section.getMonthsIntoPregnancy());
        // A null card comes back as null.
        assertNull(DataCardResponseDecorator.decorateDataCardResponse(null));
    }

    @Test
    void workEnvironmentExposureIsCountedInDays() {
        // February 2024 has 29 days, so 1 February to 1 March counts 29 days.
        WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk exposure =
                new WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk()
                        .start(LocalDate.of(2024, 2, 1)).end(LocalDate.of(2024, 3, 1));
        // An exposure with a start but no end.
        WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk open =
                new WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk().start(LocalDate.of(2024, 2, 1));

        // The returned cards are not kept; the exposure objects themselves are checked afterwards.
        DataCardResponseDecorator.decorateDataCardResponse(new DataCard().workEnvironmentImpactSection(
                new WorkEnvironmentImpactSection().mother(new WorkEnvironmentImpactSectionAllOfMother()
                        .exposureToWorkEnvironmentRisk(exposure))));
        DataCardResponseDecorator.decorateDataCardResponse(new DataCard().workEnvironmentImpactSection(
                new WorkEnvironmentImpactSection().mother(new WorkEnvironmentImpactSectionAllOfMother()
                        .exposureToWorkEnvironmentRisk(open))));

        assertEquals(29, exposure.getCalculated().getValue());
        assertEquals(UnitEnum.D, exposure.getCalculated().getUnit());
        // Without an end date nothing is calculated.
        assertNull(open.getCalculated());
    }
}
