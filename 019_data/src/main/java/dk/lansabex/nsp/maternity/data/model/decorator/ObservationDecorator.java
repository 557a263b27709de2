/*
 * Sorts observations and observation tables and adds a decimal weeks-into-pregnancy value to each
 * table row, parsed from the row's "weeks+days" gestation age string. The plain table and the
 * scanning table get the same treatment: mother rows are annotated, fetuses are sorted by name in
 * place, and then each fetus row is annotated. The observation list is not changed in place; it is
 * sorted into a new list.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import dk.lansabex.nsp.maternity.data.model.v1.Observation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMother;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMother;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class ObservationDecorator {
    // Types not listed here are sorted last
    private static HashMap<ObservationType, Integer> observationTypeSortOrder = new HashMap<ObservationType, Integer>(){{
        // A lower rank sorts first; types that are not listed get 100 from getOrDefault, which is
        // above all three ranks here.
        put(ObservationType.FETUS_ACTIVITY, 0);
        put(ObservationType.FETUS_WEIGHT_ESTIMATE, 1);
        put(ObservationType.FETUS_PRESENTATION, 2);
    }};

    public static List<Observation> decorateObservations(List<Observation> observations) {
        if (observations == null) {
            return null;
        }
        // Returns a new list and leaves the input order alone. Activity reference and id must be
        // non-null, because Comparator.comparing throws NullPointerException on a null key. The
        // type rank only decides between observations whose reference and id both match.
        return observations.stream().sorted(
                        Comparator.comparing(Observation::getActivityReference)
                                .thenComparing(Observation::getId)
                                .thenComparing(observation -> observationTypeSortOrder.getOrDefault(observation.getType(), 100))
                )
                .collect(Collectors.toList());
    }

    public static ObservationTable decorateObservationTable(ObservationTable observationTable) {
        if (observationTable == null) {
            return null;
        }

        ObservationTableMother mother = observationTable.getMother();
        if (mother != null) {
            // getRows must not be null once a mother is present; a row's weeksIntoPregnancy
            // becomes null when its gestation age is null.
            mother.getRows().forEach(observationTableMotherRows -> observationTableMotherRows.setWeeksIntoPregnancy(calculateWeeksIntoPregnancyFromGestationAge(observationTableMotherRows.getGestationAge())));
        }

        List<ObservationTableFetuses> fetuses = observationTable.getFetuses();

        if (fetuses != null) {
            // Sorts the table's own list in place, so fetus names must be non-null.
            fetuses.sort(Comparator.comparing(ObservationTableFetuses::getName));
            fetuses.forEach(observationTableFetuses -> observationTableFetuses.getRows().forEach(observationTableRow -> observationTableRow.setWeeksIntoPregnancy(calculateWeeksIntoPregnancyFromGestationAge(observationTableRow.getGestationAge()))));
        }

        return observationTable;
    }

    public static ScanningObservationTable decorateScanningObservationTable(ScanningObservationTable scanningObservationTable) {
        if (scanningObservationTable == null) {
            return null;
        }

        ScanningObservationTableMother mother = scanningObservationTable.getMother();
        if (mother != null) {
            // Follows the same rules as the plain table for null rows and null fetus names.
            mother.getRows().forEach(observationTableMotherRows -> observationTableMotherRows.setWeeksIntoPregnancy(calculateWeeksIntoPregnancyFromGestationAge(observationTableMotherRows.getGestationAge())));
        }

        List<ScanningObservationTableFetuses> fetuses = scanningObservationTable.getFetuses();

        if (fetuses != null) {
            fetuses.sort(Comparator.comparing(ScanningObservationTableFetuses::getName));
            fetuses.forEach(observationTableFetuses -> observationTableFetuses.getRows().forEach(observationTableRow -> observationTableRow.setWeeksIntoPregnancy(calculateWeeksIntoPregnancyFromGestationAge(observationTableRow.getGestationAge()))));
        }

        return scanningObservationTable;
    }

    // Converts a "weeks+days" gestation age into decimal weeks, rounded to two decimals
    private static Double calculateWeeksIntoPregnancyFromGestationAge(String gestationAge) {
        if (gestationAge == null) {
            return null;
        }
        // Spaces are dropped first, so "12 + 3" parses like "12+3". A value without "+" is read as
        // whole weeks with no days, and a non-numeric part throws NumberFormatException.
        String[] split = gestationAge.replace(" ", "").split("\\+");
        double decimalWeek = Double.parseDouble(split[0]);
        double decimalDay = split.length == 2 ? Double.parseDouble(split[1]) / 7 : 0d;
        double weeksIntoPregnancy = decimalWeek + decimalDay;
        // For example, "12+3" gives 12 + 3/7 = 12.4286; multiplied by 100 this rounds to 1243,
        // giving 12.43.
        return (Math.round(weeksIntoPregnancy * 100.0) / 100.0);
    }
}
