/*
 * Fills in derived fields on a data card in place and returns the same object. For the
 * expected-delivery section it works out months into pregnancy, a weeks+days gestation age and a
 * trimester. It prefers the ultrasound due date and otherwise counts from the last period, always
 * measured against today's date. It then stores the length in days of the mother's exposure to
 * work environment risk. The expected-delivery section, the work environment section and its
 * mother entry are dereferenced without checks, so they must be present.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import dk.lansabex.nsp.maternity.data.model.v1.DataCardResponse;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DataCardResponseDecorator {

    public static DataCardResponse decorateDataCardResponse(DataCardResponse dataCard) {

        var expectedDateOfDeliverySection = dataCard.getExpectedDateOfDeliverySection();

        expectedDateOfDeliverySection.monthsIntoPregnancy(
            calculateMonthsIntoPregnancy(
                expectedDateOfDeliverySection
                )
            );

        expectedDateOfDeliverySection.gestationAge(
            calculateGestationAge(
                expectedDateOfDeliverySection
                )
            );

        // Runs after monthsIntoPregnancy has been set, so the getter returns the value computed
        // just above; moving it earlier would read whatever value was there before.
        expectedDateOfDeliverySection.trimester(
            calculateTrimester(
                expectedDateOfDeliverySection.getMonthsIntoPregnancy()
                )
            );


        var exposureToWorkEnvironmentRisk = dataCard.getWorkEnvironmentImpactSection()
            .getMother().getExposureToWorkEnvironmentRisk();

        // Stores null when either the start or the end date is missing.
        exposureToWorkEnvironmentRisk.calculated(
            calculatedDurationInDays(
                exposureToWorkEnvironmentRisk.getStart(),
                exposureToWorkEnvironmentRisk.getEnd()
                )
            );

        return dataCard;
    }

    /**
     * Uses the ultrasound due date when it is present; only when it is null is the last-period
     * object read, so that object must then be non-null.
     */
    private static double calculateMonthsIntoPregnancy(ExpectedDateOfDeliverySection expectedDateOfDeliverySection) {
    
        if (expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromPrenatalUltrasoundScan() != null)
            return calculateMonthsIntoPregnancyFromExpectedDateOfDeliveryFromPrenatalUltrasoundScan(
                expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromPrenatalUltrasoundScan()
            );
            
        else
            return calculateMonthsIntoPregnancyFromLastPeriod(
                expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromLastPeriod().getLastPeriod());
            
    }

    private static double calculateMonthsIntoPregnancyFromLastPeriod(LocalDate lastPeriod) {
        // A missing last period gives 0.0 months, which calculateTrimester turns into trimester 1.
        if (lastPeriod == null)
            return 0.0;

        // Get today's date
        LocalDate today = LocalDate.now();

        // Calculate the number of days between lastPeriod and today
        long daysSinceLastPeriod = ChronoUnit.DAYS.between(lastPeriod, today);

        // Convert days to months (assuming 30.42 days per month)
        double monthsIntoPregnancy = daysSinceLastPeriod / 30.42;

        return monthsIntoPregnancy;
    }

    
    private static double calculateMonthsIntoPregnancyFromExpectedDateOfDeliveryFromPrenatalUltrasoundScan(
            LocalDate expectedDateOfDeliveryFromPrenatalUltrasoundScan) {

        // Days from today until the expected delivery date
        long daysToExpectedDelivery = ChronoUnit.DAYS.between(LocalDate.now(), expectedDateOfDeliveryFromPrenatalUltrasoundScan);

        // Counts back from nine months at the due date. With 61 days left this gives 9 - 61/30.42,
        // about 6.99 months; a due date already passed gives more than nine.
        return 9.0 - (daysToExpectedDelivery / 30.42);
    }

    /**
     * Picks its source the same way as calculateMonthsIntoPregnancy, so both values are derived
     * from the same date.
     */
    private static String calculateGestationAge(ExpectedDateOfDeliverySection expectedDateOfDeliverySection) {

        if (expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromPrenatalUltrasoundScan() != null)
            return calculateGestationAgeFromExpectedDateOfDeliveryFromPrenatalUltrasoundScan(
                expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromPrenatalUltrasoundScan()
                    );
        else
            return calculateGestationAgeFromLastPeriod(
                expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromLastPeriod()
                );


    }

    private static String calculateGestationAgeFromExpectedDateOfDeliveryFromPrenatalUltrasoundScan(
            LocalDate expectedDateOfDeliveryFromPrenatalUltrasoundScan) {
        long daysToExpectedDelivery = ChronoUnit.DAYS.between(LocalDate.now(), expectedDateOfDeliveryFromPrenatalUltrasoundScan);
        // The due date is taken as day 280; 60 days left gives 220 days, shown as "31+3".
        long daysIntoPregnancy = 280 - daysToExpectedDelivery;
        return Math.floorDiv(daysIntoPregnancy, 7) + "+" + daysIntoPregnancy % 7;
    }

    private static String calculateGestationAgeFromLastPeriod(ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod expectedDateOfDeliveryFromLastPeriod) {

        // Returns null rather than a zero age when no last period is known.
        if (expectedDateOfDeliveryFromLastPeriod.getLastPeriod() == null)
            return null;

        // Get today's date
        LocalDate today = LocalDate.now();

        // Calculate the number of days between lastPeriod and today
        long daysSinceLastPeriod = ChronoUnit.DAYS.between(expectedDateOfDeliveryFromLastPeriod.getLastPeriod(), today);

        // Convert days to a gestation format (e.g., "28+4" for 28 weeks and 4 days)
        long weeks = Math.floorDiv(daysSinceLastPeriod, 7);
        // Example: 200 days since the last period gives floorDiv 28 with remainder 4, formatted as
        // "28+4".
        long remainingDays = daysSinceLastPeriod % 7;

        // Format gestation age as a string
        String gestationAge = weeks + "+" + remainingDays;

        return gestationAge;
    }


    private static int calculateTrimester(double monthsIntoPregnancy) {
        // The cast drops the fraction before dividing. For example, 5.9 months becomes 5,
        // floorDiv(5, 3) is 1, and the result is trimester 2; 2.99 months gives trimester 1.
        return Math.floorDiv((int) monthsIntoPregnancy, 3) + 1;
    }

    /**
     * Counts the days from start to end, so a start ten days before the end gives value 10 in unit
     * D, and an end before the start gives a negative count. The long count is cast to int.
     */
    private static IntegerValueWithUnitEnum calculatedDurationInDays(LocalDate from, LocalDate to) {

        if (from == null || to == null)
            return null;

        // Calculate the duration between the two dates in days
        long days = ChronoUnit.DAYS.between(from, to);

        // Create IntegerValueWithUnitEnum object with the calculated days and unit set to
        // UnitEnum.D
        return new IntegerValueWithUnitEnum().value((int) days).unit(UnitEnum.D);
    }
}
