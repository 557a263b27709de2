/*
 * Fills derived pregnancy fields on a data card in place and returns the same card. From an offset
 * date marking the pregnancy's start, it derives the week, months, gestation age and trimester
 * relative to today, and it also sets a term date and the exposure length in days. Term and offset
 * dates follow one rule: an ultrasound due date wins over the last-period date, and the two dates
 * are always 280 days apart.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.UnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk;

import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class DataCardResponseDecorator {

    public static DataCard decorateDataCardResponse(DataCard dataCard) {
        if (dataCard == null) {
            return null;
        }

        ExpectedDateOfDeliverySection expectedDateOfDeliverySection = dataCard.getExpectedDateOfDeliverySection();

        if (expectedDateOfDeliverySection != null) {
            // Computed once so every derived value uses the same start; if neither date is present
            // it is null, and week and gestation age become null, months become 0 and trimester
            // becomes 1.
            LocalDate offsetDate = calculateOffsetDate(dataCard);
            expectedDateOfDeliverySection.offsetDate(offsetDate);
            expectedDateOfDeliverySection.monthsIntoPregnancy(calculateMonthsIntoPregnancy(offsetDate));
            expectedDateOfDeliverySection.gestationAge(calculateGestationAge(offsetDate));
            expectedDateOfDeliverySection.trimester(calculateTrimester(offsetDate));
            expectedDateOfDeliverySection.week(calculateWeek(offsetDate));
            expectedDateOfDeliverySection.dateOfDelivery(calculateTermDate(dataCard));
        }

        // Each level is checked because the section, the mother or the exposure may be absent; the
        // calculated value is null when start or end is missing.
        if (dataCard.getWorkEnvironmentImpactSection() != null &&
                dataCard.getWorkEnvironmentImpactSection().getMother() != null &&
                dataCard.getWorkEnvironmentImpactSection().getMother().getExposureToWorkEnvironmentRisk() != null) {
            WorkEnvironmentImpactSectionAllOfMotherExposureToWorkEnvironmentRisk exposureToWorkEnvironmentRisk = dataCard.getWorkEnvironmentImpactSection().getMother().getExposureToWorkEnvironmentRisk();
            exposureToWorkEnvironmentRisk.calculated(calculatedDurationInDays(exposureToWorkEnvironmentRisk.getStart(), exposureToWorkEnvironmentRisk.getEnd()));
        }

        return dataCard;
    }

    private static LocalDate calculateTermDate(DataCard dataCard) {
        if (dataCard == null) {
            return null;
        }

        LocalDate ultrasoundDate = dataCard.getUltrasoundSection() == null ?
                null :
                dataCard.getUltrasoundSection().getExpectedDateOfDeliveryFromPrenatalUltrasoundScan();

        LocalDate lastPeriod = dataCard.getExpectedDateOfDeliverySection() == null ?
                null :
                dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod() == null ?
                        null :
                        dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod().getLastPeriod();

        if (ultrasoundDate != null) {
            return ultrasoundDate;
        }
        if (lastPeriod != null) {
            // 40 weeks after the last period: a last period on day 0 gives a term date on day 280.
            return lastPeriod.plusDays(7 * 40);
        }
        return null;
    }

    public static LocalDate calculateOffsetDate(DataCard dataCard) {
        if (dataCard == null) {
            return null;
        }

        LocalDate expectedDateOfDeliveryFromPrenatalUltrasoundScan = dataCard.getUltrasoundSection() == null ?
                null :
                dataCard.getUltrasoundSection().getExpectedDateOfDeliveryFromPrenatalUltrasoundScan();

        LocalDate lastPeriod = dataCard.getExpectedDateOfDeliverySection() == null ?
                null :
                dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod() == null ?
                        null :
                        dataCard.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod().getLastPeriod();

        if (expectedDateOfDeliveryFromPrenatalUltrasoundScan != null) {
            // Steps back 280 days from the ultrasound due date, so this value is comparable with a
            // last-period date.
            return expectedDateOfDeliveryFromPrenatalUltrasoundScan.minusDays(7 * 40);
        }
        if (lastPeriod != null) {
            return lastPeriod;
        }
        return null;
    }

    private static Integer calculateDaysIntoPregnancy(LocalDate offsetDate) {
        if (offsetDate == null) {
            return null;
        }

        // Days from the offset date to today by the system clock, so the results change daily; the
        // count is negative when the offset date is after today.
        return (int) ChronoUnit.DAYS.between(offsetDate, LocalDate.now());
    }

    private static Integer calculateWeek(LocalDate offsetDate) {
        if (offsetDate == null) {
            return null;
        }
        Integer daysIntoPregnancy = calculateDaysIntoPregnancy(offsetDate);
        // Weeks are counted from 1: days 0 to 6 give week 1, and 45 days gives 45/7 + 1 = 7.
        return (daysIntoPregnancy / 7) + 1;
    }

    private static double calculateMonthsIntoPregnancy(LocalDate offsetDate) {
        if (offsetDate == null) {
            return 0;
        }

        Integer daysIntoPregnancy = calculateDaysIntoPregnancy(offsetDate);
        // 30.42 is the average number of days per month
        return daysIntoPregnancy / 30.42;
    }

    private static String calculateGestationAge(LocalDate offsetDate) {
        if (offsetDate == null) {
            return null;
        }

        Integer daysIntoPregnancy = calculateDaysIntoPregnancy(offsetDate);
        // Completed weeks plus leftover days: 45 days gives week 7 - 1 = 6 and 45 % 7 = 3, so the
        // result is "6+3".
        Integer week = calculateWeek(offsetDate) - 1;
        return week + "+" + (daysIntoPregnancy % 7);
    }

    private static int calculateTrimester(LocalDate offsetDate) {
        if (offsetDate == null) {
            return 1;
        }

        Integer daysIntoPregnancy = calculateDaysIntoPregnancy(offsetDate);
        // 84 days is 12 weeks and 196 days is 28 weeks, so 100 days is trimester 2 and 200 days is
        // trimester 3.
        if (daysIntoPregnancy < 84) {
            return 1;
        }
        if (daysIntoPregnancy < 196) {
            return 2;
        }
        return 3;
    }

    private static IntegerValueWithUnitEnum calculatedDurationInDays(LocalDate from, LocalDate to) {
        if (from != null && to != null) {
            // Both dates are taken at midnight, so the difference is in whole calendar days: an
            // end ten days after the start gives 10, and an end before the start gives a negative
            // count.
            long days = Duration.between(from.atStartOfDay(), to.atStartOfDay()).toDays();
            return new IntegerValueWithUnitEnum().value((int) days).unit(UnitEnum.D);
        }
        return null;
    }
}
