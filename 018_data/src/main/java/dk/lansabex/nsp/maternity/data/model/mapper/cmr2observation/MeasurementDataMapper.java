/*
 * Turns measurement documents into API observation models. It produces a single Observation
 * restricted to one fetus id, or to measurements with no interpretation code when the id is null.
 * It also builds two overview tables, one for clinical results and one for ultrasound scanning
 * results. Each table builder walks the activities of the AggregatedGCPData and fetches each
 * activity's MeasurementData documents. Every document becomes at most one mother row and one row
 * per fetus id; documents with none of the table's fields are dropped, and rows are sorted by
 * author time. On platforms other than WEB, an activity with two or more documents is folded into
 * one row per section, with later non-null values winning.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.cmr2observation;

import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.v1.NumericValueWithUnit;
import dk.lansabex.nsp.maternity.data.model.v1.Observation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMother;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableRows;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationValues;
import dk.lansabex.nsp.maternity.data.model.v1.RangeValueWithUnit;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMother;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableRows;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static members and keeps no per-call state, so its methods can be called in any
 * order.
 */
public class MeasurementDataMapper {

    /**
     * Divisor for the mm to cm conversions done in convert; the scale and rounding of the result
     * are set there.
     */
    private static final BigDecimal mmToCmDivideFactor = new BigDecimal(10);

    /**
     * Builds one Observation from the measurements whose interpretation code equals id, and
     * returns null when none match, including when the list is empty. Objects.equals is used, so a
     * null id selects the measurements whose interpretation code is null. The fetus label is set
     * only for fetus-related types with a non-null id, e.g. id "2" gives "Foster 2".
     * isFetusRelated throws for a null or unlisted type, so no Observation is returned then.
     */
    public static Observation mapToObservation(String activityId, ObservationType observationType, MeasurementData measurementData, List<Measurement> measurementList, String id) {
        // check if the measurementList has measurements with interpretationCode and an observation search with fetusId is being executed,
        // in the case where the observations rendered for a particular fetus.
        // Otherwise all observations would contain cross-referenced observations for other fostre.
        if (measurementList.stream().noneMatch(measurement -> Objects.equals(measurement.getInterpretationCode(), id))) {
            // No measurement found related to id;
            return null;
        }


        return new Observation()
                .id(measurementData.getDocumentId())
                .version(measurementData.getVersion())
                .type(observationType)
                .activityReference(activityId)
                .dateOfMeasurement(measurementData.getAuthorTime())
                .measuredBy(Cda2ApiCommons.getHealthcarePerformer(measurementData.getPerformer()))
                .fetus(isFetusRelated(observationType) && id != null ? "Foster " + id : null)
                .values(
                        measurementList.stream()
                                .filter(measurement -> Objects.equals(measurement.getInterpretationCode(), id))
                                .map(measurement -> mapToObservationValues(measurement, observationType))
                                .collect(Collectors.toList())
                );

    }

    /**
     * Only the four length-type results go through the mm to cm conversion, with the value
     * rendered by BigDecimal.toString. For example, value "347" in mm becomes "34.7" with unit
     * "cm", while a length in any other unit keeps its value and unit. In this branch the value
     * string must parse as a BigDecimal, or the constructor throws NumberFormatException. Every
     * other type passes its raw string through.
     */
    private static ObservationValues mapToObservationValues(Measurement measurement, ObservationType observationType) {
        switch (observationType) {
            case PUBIS_MEASUREMENTS:
            case DVP:
            case CERVIX:
            case AMNIOTIC_FLUID:
                // The measurement is non-null here and the units and divisor are constants, so
                // converted is never null.
                NumericValueWithUnit converted = convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(measurement));
                return new ObservationValues().value(converted.getValue().toString()).unit(converted.getUnit()).name(toClientViewName(observationType));

            default:
                // Only this branch trims the value; the converting branch parses it instead.
                return new ObservationValues().value(measurement.getValue().trim()).unit(measurement.getUnit()).name(toClientViewName(observationType));
        }
    }

    /**
     * Splits the types into mother-level (false) and per-fetus (true). A null type, or any type
     * outside the two case lists, throws a RuntimeException, so a new ObservationType must be
     * listed here before mapToObservation can map it.
     */
    public static boolean isFetusRelated(ObservationType observationType) {
        if (observationType == null) {
            // The cast makes the concatenation append the text null, so the message matches the
            // form used for an unknown type.
            throw new RuntimeException("Unknown observation type: " + (Object) null);
        }
        switch (observationType) {
            case PUBIS_MEASUREMENTS:
            case DVP:
            case CERVIX:
            case AMNIOTIC_FLUID:
            case WEIGHT:
            case URINE:
            case BLOOD_PRESSURE:
            case EDEMA:
            case FLOW:
            case GESTATION_AGE:
            case GESTATION_AGE_ULTRASOUND:
                return false;
            case FETUS_ACTIVITY:
            case FETUS_PRESENTATION:
            case FETUS_PRESENTATION_ULTRASOUND:
            case FETUS_WEIGHT_ESTIMATE:
            case FETUS_WEIGHT_ESTIMATE_ULTRASOUND:
            case WEIGHT_DEVIATION:
                return true;
            default:
                throw new RuntimeException("Unknown observation type: " + observationType);
        }
    }

    /**
     * Gives the display label stored in ObservationValues.name and, unlike isFetusRelated, never
     * throws. CERVIX, AMNIOTIC_FLUID and FLOW have no case of their own, so like any other
     * unlisted type they get the default fallback label; a null type gives null.
     */
    private static String toClientViewName(ObservationType observationType) {
        if (observationType == null) {
            return null;
        }
        switch (observationType) {
            case PUBIS_MEASUREMENTS:
                return "Symfyse fundus mål";
            case DVP:
                return "DVP";
            case WEIGHT:
                return "Vægt";
            case URINE:
                return "Urin";
            case BLOOD_PRESSURE:
                return "Blodtryk";
            case EDEMA:
                return "Ødem";
            case GESTATION_AGE:
            case GESTATION_AGE_ULTRASOUND:
                return "Gestatitionsalder";
            case FETUS_ACTIVITY:
                return "Fosteraktivitet";
            case FETUS_PRESENTATION:
            case FETUS_PRESENTATION_ULTRASOUND:
                return "Fosterpræsentation";
            case FETUS_WEIGHT_ESTIMATE:
            case FETUS_WEIGHT_ESTIMATE_ULTRASOUND:
                return "Fosterskøn";
            case WEIGHT_DEVIATION:
                return "Vægtafvigelse";
            default:
                return "Mangler Oversættelse";
        }
    }

    /**
     * Derives the observation type from the measurement's translation code. Several codes share
     * one type, e.g. the four urine codes all give URINE, and systolic and diastolic both give
     * BLOOD_PRESSURE. Returns null for a null measurement, a null code or any code without a case.
     */
    public static ObservationType toObservationType(Measurement measurement) {
        if (measurement == null || measurement.getTranslationCode() == null) {
            return null;
        }
        switch (measurement.getTranslationCode()) {
            case ClinicalResultMotherWeight:
                return ObservationType.WEIGHT;

            case ClinicalResultUrinAlbumin:
            case ClinicalResultUrinGlucose:
            case ClinicalResultUrinLeukocytes:
            case ClinicalResultUrinNitrit:
                return ObservationType.URINE;

            case ClinicalResultEdema:
                return ObservationType.EDEMA;

            case ClinicalResultSymphesisFundus:
                return ObservationType.PUBIS_MEASUREMENTS;

            case ClinicalResultFetusActivityLife:
            case ClinicalResultFetusActivityPulse:
                return ObservationType.FETUS_ACTIVITY;

            case ClinicalVitalSignSystolicBloodPressure:
            case ClinicalVitalSignDiastolicBloodPressure:
                return ObservationType.BLOOD_PRESSURE;

            // For gestation age, presentation and fetus weight, the ultrasound flag picks the
            // variant, e.g. FetusWeight with the flag set gives FETUS_WEIGHT_ESTIMATE_ULTRASOUND
            // and without it FETUS_WEIGHT_ESTIMATE.
            case GestationAge:
                if (measurement.getUltrasound()) {
                    return ObservationType.GESTATION_AGE_ULTRASOUND;
                }
                return ObservationType.GESTATION_AGE;

            case FetusPresentation:
                if (measurement.getUltrasound()) {
                    return ObservationType.FETUS_PRESENTATION_ULTRASOUND;
                }
                return ObservationType.FETUS_PRESENTATION;

            case FetusWeight:
                if (measurement.getUltrasound()) {
                    return ObservationType.FETUS_WEIGHT_ESTIMATE_ULTRASOUND;
                }
                return ObservationType.FETUS_WEIGHT_ESTIMATE;

            case UltraSoundResultWeightDeviation:
                return ObservationType.WEIGHT_DEVIATION;

            case UltraSoundResultAmnioticFluidAFI:
                return ObservationType.AMNIOTIC_FLUID;

            case UltraSoundResultFlow:
                return ObservationType.FLOW;

            case UltraSoundResulCervix:
                return ObservationType.CERVIX;

            case UltraSoundResultAmnioticFluidDVP:
                return ObservationType.DVP;

        }
        // Every case returns, so only a translation code without a case reaches this line.
        return null;
    }

    /*
     * Specific mappers for creating the overview tables
     */

    public static ObservationTable mapToObservationTable(AggregatedGCPData gcpData, Headers.Platform platform) {
        // Builds the clinical overview table. The mother section gathers rows from every activity
        // in activity order. One fetus table is added per fetus id per activity, so the same fetus
        // id found in two activities yields two separate tables.
        ObservationTableMother tableMother = new ObservationTableMother();
        // No setter is called for the mother rows; they are added to the list that getRows
        // returns.
        List<ObservationTableMotherRows> motherRows = tableMother.getRows();
        List<ObservationTableFetuses> tablesFetuses = new ArrayList<>();
        for (GCPData.Activity gcpActivity : gcpData.getActivities()) {
            // Documents of one activity; each becomes at most one mother row and at most one row
            // per fetus id.
            List<MeasurementData> observationsForActivity = gcpData.getObservationsForActivity(gcpActivity.getId());

            // The stream is lazy and is consumed only after the fetus loop, at the
            // merge-or-collect step below. Documents with no mother fields map to null and are
            // dropped. The rest are ordered by author time, which the fold relies on so that the
            // latest value wins.
            Stream<ObservationTableMotherRows> observationTableMotherRowsStream = observationsForActivity.stream()
                    .map(measurementData -> toObservationTableMotherRow(measurementData, gcpActivity.getId()))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(ObservationTableMotherRows::getDate));

            // Union of fetus ids across the activity's documents, so duplicates collapse.
            // Collectors.toSet is used, so the order of the fetus tables follows the set's
            // iteration order rather than document order.
            Set<String> fetusIds = observationsForActivity.stream()
                    .map(MeasurementData::getFetusIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            for (String id : fetusIds) {
                ObservationTableFetuses table = new ObservationTableFetuses().name("Foster " + id).id(id);
                Stream<ObservationTableRows> observationTableRowsStream = observationsForActivity.stream()
                        .map(measurementData -> toObservationTableRowFetus(measurementData, gcpActivity.getId(), id))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(ObservationTableRows::getDate));

                // The condition counts the activity's documents, not the rows left after
                // filtering. With two or more documents on a non-web platform, the rows are folded
                // into one starting from an empty row. For example, three documents where only the
                // first and third carry a fetus presentation give one row holding the third's
                // presentation. If no document yields a row, the empty starting row is still
                // added.
                if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
                    table.getRows().add(observationTableRowsStream.reduce(new ObservationTableRows(), MeasurementDataMapper::mergeObservationTableFetusRows));
                } else {
                    // On WEB, or when the activity has a single document, every surviving row is
                    // kept in date order.
                    table.getRows().addAll(observationTableRowsStream.collect(Collectors.toList()));
                }

                tablesFetuses.add(table);
            }

            // The same rule applies to the mother section: one folded row per activity on non-web
            // platforms with two or more documents, else all rows in date order.
            if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
                motherRows.add(observationTableMotherRowsStream.reduce(new ObservationTableMotherRows(), MeasurementDataMapper::mergeObservationTableMotherRows));
            } else {
                motherRows.addAll(observationTableMotherRowsStream.collect(Collectors.toList()));
            }

        }

        return new ObservationTable()
                .mother(tableMother)
                .fetuses(tablesFetuses);
    }

    /**
     * Reads the first result of each mother-level code from one document and returns null when
     * none of the row's value fields is set. Activity, document id, date and performer are filled
     * only after that check, so they never make a row on their own.
     */
    private static ObservationTableMotherRows toObservationTableMotherRow(MeasurementData measurementData, String activityId) {
        ObservationTableMotherRows row = new ObservationTableMotherRows();

        Measurement diastolic = measurementData.getFirstResultByType(CDATranslationCode.ClinicalVitalSignDiastolicBloodPressure);
        Measurement systolic = measurementData.getFirstResultByType(CDATranslationCode.ClinicalVitalSignSystolicBloodPressure);
        // Set only when both parts exist, with systolic first, e.g. systolic "120" and diastolic
        // "80" give "120/80".
        row.bloodPressure(diastolic != null && systolic != null ? systolic.getValue() + "/" + diastolic.getValue() : null);

        Measurement ga = measurementData.getFirstResultByType(CDATranslationCode.GestationAge);
        // Only a non-ultrasound gestation age is taken here; the ultrasound one is shown in the
        // scanning table.
        row.gestationAge((ga != null && !ga.getUltrasound()) ? ga.getValue() : null);

        Measurement weight = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultMotherWeight);
        // The weight string must parse as a BigDecimal, or the constructor throws
        // NumberFormatException.
        row.weight(weight != null ? new NumericValueWithUnit().unit(weight.getUnit()).value(new BigDecimal(weight.getValue())) : null);

        Measurement urinAlbumin = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultUrinAlbumin);
        Measurement urinGlucosis = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultUrinGlucose);
        Measurement urinLeukocytes = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultUrinLeukocytes);
        Measurement urinNitrit = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultUrinNitrit);
        // createUrine yields an empty string, not null, when no urine result exists. That is why
        // the check below uses isEmpty and the merge treats an empty string as absent.
        row.urine(createUrine(urinAlbumin, urinGlucosis, urinLeukocytes, urinNitrit));

        Measurement edema = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultEdema);
        row.edema(edema != null ? edema.getValue() : null);

        Measurement pubisMeasurement = measurementData.getFirstResultByType(CDATranslationCode.ClinicalResultSymphesisFundus);
        // Null passes through when there is no symphysis-fundus result; a value in mm becomes cm
        // with one decimal.
        row.pubismeasurement(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(pubisMeasurement)));

        // Urine is part of this check, so a document with only urine results gives a row.
        if (row.getPubismeasurement() == null && row.getUrine().isEmpty() && row.getEdema() == null && row.getBloodPressure() == null && row.getGestationAge() == null && row.getWeight() == null) {
            return null;
        }

        row.activityId(activityId);
        row.id(measurementData.getDocumentId());
        row.date(measurementData.getAuthorTime());
        row.measuredBy(Cda2ApiCommons.getHealthcarePerformer(measurementData.getPerformer()));
        return row;
    }

    /**
     * Wraps a measurement's unit and its value parsed as a BigDecimal. A null measurement gives
     * null, which convert then returns as null.
     */
    private static NumericValueWithUnit getNumericValueValueWithUnit(Measurement measurement) {
        return measurement != null ? new NumericValueWithUnit().unit(measurement.getUnit()).value(new BigDecimal(measurement.getValue())) : null;
    }

    private static NumericValueWithUnit convert(String fromUnit, String toUnit, BigDecimal divideFactor, NumericValueWithUnit numericValueWithUnit) {
        // Because any null argument gives null, callers can pass the result of
        // getNumericValueValueWithUnit straight in.
        if (numericValueWithUnit == null || fromUnit == null || toUnit == null || divideFactor == null) {
            return null;
        }
        // Converts only when the unit is exactly fromUnit; any other unit is passed through
        // unchanged. The quotient keeps one decimal, floored, e.g. 347 mm / 10 gives 34.7 cm. The
        // argument object itself is changed and returned.
        if (fromUnit.equals(numericValueWithUnit.getUnit())) {
            return numericValueWithUnit
                    .value(numericValueWithUnit.getValue().divide(divideFactor, 1, RoundingMode.FLOOR))
                    .unit(toUnit);
        }
        return numericValueWithUnit;
    }

    /**
     * Accumulator for folding a date-sorted stream of mother rows. Each field takes next's value
     * when that is non-null and otherwise keeps merged's, so the result holds the latest non-null
     * value of every field. It mutates and returns merged, which is the fresh starting row.
     * measuredBy is not among the merged fields, so the folded row keeps the starting row's value
     * for it.
     */
    private static ObservationTableMotherRows mergeObservationTableMotherRows(ObservationTableMotherRows merged, ObservationTableMotherRows next) {
        merged.setDate(mergeValue(merged.getDate(), next.getDate()));
        merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
        merged.setId(mergeValue(merged.getId(), next.getId()));
        merged.setBloodPressure(mergeValue(merged.getBloodPressure(), next.getBloodPressure()));
        merged.setGestationAge(mergeValue(merged.getGestationAge(), next.getGestationAge()));
        merged.setWeight(mergeValue(merged.getWeight(), next.getWeight()));
        // An empty urine string counts as absent, so a later document without urine results keeps
        // the earlier urine text.
        merged.setUrine(mergeValue(merged.getUrine(), next.getUrine().isEmpty() ? null : next.getUrine()));
        merged.setEdema(mergeValue(merged.getEdema(), next.getEdema()));
        merged.setPubismeasurement(mergeValue(merged.getPubismeasurement(), next.getPubismeasurement()));
        return merged;
    }

    /**
     * Joins the present urine values in a fixed order (albumin, glucose, leukocytes, nitrite),
     * separated by comma and space. For example, only albumin "a" and nitrite "b" give "a, b";
     * with none present the result is the empty string.
     */
    private static String createUrine(Measurement urinAlbumin, Measurement urinGlucosis, Measurement urinLeukocytes, Measurement urinNitrit) {
        return Stream.of(urinAlbumin, urinGlucosis, urinLeukocytes, urinNitrit)
                .filter(Objects::nonNull)
                .map(Measurement::getValue)
                .collect(Collectors.joining(", "));
    }

    /**
     * Per-fetus counterpart of the mother row. Presentation, weight and activity are looked up by
     * fetus id, while gestation age is the document's first result regardless of fetus. So a
     * document whose only clinical data is a non-ultrasound gestation age still gives a row for
     * every fetus id. Ultrasound presentation and weight are left to the scanning table, and no
     * document id is set on this row.
     */
    private static ObservationTableRows toObservationTableRowFetus(MeasurementData measurementData, String activityId, String id) {

        ObservationTableRows row = new ObservationTableRows();

        Measurement ga = measurementData.getFirstResultByType(CDATranslationCode.GestationAge);
        row.gestationAge((ga != null && !ga.getUltrasound()) ? ga.getValue() : null);

        Measurement fetusPresentation = measurementData.getResultByType(CDATranslationCode.FetusPresentation, id);
        row.fetusPresentation((fetusPresentation != null && !fetusPresentation.getUltrasound()) ? fetusPresentation.getValue() : null);

        Measurement fetusWeight = measurementData.getResultByType(CDATranslationCode.FetusWeight, id);
        row.fetusWeightEstimate((fetusWeight != null && !fetusWeight.getUltrasound()) ? new NumericValueWithUnit().unit(fetusWeight.getUnit()).value(new BigDecimal(fetusWeight.getValue())) : null);

        Measurement fetusPulse = measurementData.getResultByType(CDATranslationCode.ClinicalResultFetusActivityPulse, id);
        Measurement fetusLife = measurementData.getResultByType(CDATranslationCode.ClinicalResultFetusActivityLife, id);
        List<String> lifeSigns = new ArrayList<>();
        if (fetusPulse != null) {
            lifeSigns.add(fetusPulse.getValue());
        }
        if (fetusLife != null) {
            lifeSigns.add(fetusLife.getValue());
        }
        // Pulse comes before the life sign in the list, and the list is empty rather than null
        // when neither exists.
        row.fetusActivity(lifeSigns);

        // The activity list is tested with isEmpty because it is always set just above and is
        // never null here.
        if (row.getGestationAge() == null && row.getFetusPresentation() == null && row.getFetusWeightEstimate() == null && row.getFetusActivity().isEmpty()) {
            return null;
        }

        row.activityId(activityId);
        row.date(measurementData.getAuthorTime());
        row.measuredBy(Cda2ApiCommons.getHealthcarePerformer(measurementData.getPerformer()));
        return row;
    }

    /**
     * Same latest-non-null fold as the mother merge, applied to fetus rows. An empty activity list
     * counts as absent, and measuredBy is not among the merged fields.
     */
    private static ObservationTableRows mergeObservationTableFetusRows(ObservationTableRows merged, ObservationTableRows next) {
        merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
        merged.setDate(mergeValue(merged.getDate(), next.getDate()));
        merged.setGestationAge(mergeValue(merged.getGestationAge(), next.getGestationAge()));
        merged.setFetusPresentation(mergeValue(merged.getFetusPresentation(), next.getFetusPresentation()));
        merged.setFetusWeightEstimate(mergeValue(merged.getFetusWeightEstimate(), next.getFetusWeightEstimate()));
        merged.setFetusActivity(mergeValue(merged.getFetusActivity(), next.getFetusActivity().isEmpty() ? null : next.getFetusActivity()));
        return merged;
    }

    /**
     * Builds the ultrasound overview with the same per-activity structure, fetus-id set and
     * merge-or-collect rule as mapToObservationTable. Only the scanning row builders and merge
     * functions differ.
     */
    public static ScanningObservationTable mapToScanningObservationTable(AggregatedGCPData gcpData, Headers.Platform platform) {
        ScanningObservationTableMother tableMother = new ScanningObservationTableMother();
        List<ScanningObservationTableMotherRows> motherRows = tableMother.getRows();
        List<ScanningObservationTableFetuses> tablesFetuses = new ArrayList<>();
        for (GCPData.Activity gcpActivity : gcpData.getActivities()) {
            List<MeasurementData> observationsForActivity = gcpData.getObservationsForActivity(gcpActivity.getId());

            // Lazy like the clinical version; it is consumed at the merge-or-collect step after
            // the fetus loop.
            Stream<ScanningObservationTableMotherRows> scanningObservationTableMotherRowsStream = observationsForActivity.stream()
                    .map(measurementData -> toObservationTableScanRowMother(measurementData, gcpActivity.getId()))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(ScanningObservationTableMotherRows::getDate));

            Set<String> fetusIds = observationsForActivity.stream()
                    .map(MeasurementData::getFetusIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            for (String id : fetusIds) {
                ScanningObservationTableFetuses table = new ScanningObservationTableFetuses().name("Foster " + id).id(id);

                Stream<ScanningObservationTableRows> scanningObservationTableRowsStream = observationsForActivity.stream()
                        .map(measurementData -> toObservationTableScanRowFetus(measurementData, gcpActivity.getId(), id))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(ScanningObservationTableRows::getDate));

                // As in the clinical table, the document count rather than the surviving row count
                // decides the fold. So two or more documents with no scanning fetus data still add
                // one empty row.
                if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
                    table.getRows().add(scanningObservationTableRowsStream.reduce(new ScanningObservationTableRows(), MeasurementDataMapper::mergeObservationTableScanRowsFetus));
                } else {
                    table.getRows().addAll(scanningObservationTableRowsStream.collect(Collectors.toList()));
                }

                tablesFetuses.add(table);
            }

            if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
                // Merge the same activity together for non-web platforms
                motherRows.add(scanningObservationTableMotherRowsStream.reduce(new ScanningObservationTableMotherRows(), MeasurementDataMapper::mergeObservationTableScanRowsMother));
            } else {
                motherRows.addAll(scanningObservationTableMotherRowsStream.collect(Collectors.toList()));
            }
        }

        return new ScanningObservationTable()
                .mother(tableMother)
                .fetuses(tablesFetuses);
    }

    /**
     * Folds scanning fetus rows so that the latest non-null value wins. gestationAge and
     * measuredBy are not among the merged fields, so the folded row keeps the empty starting row's
     * values for them.
     */
    private static ScanningObservationTableRows mergeObservationTableScanRowsFetus(ScanningObservationTableRows merged, ScanningObservationTableRows next) {
        merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
        merged.setDate(mergeValue(merged.getDate(), next.getDate()));
        merged.weightDeviation(mergeValue(merged.getWeightDeviation(), next.getWeightDeviation()));
        merged.ulWeight(mergeValue(merged.getUlWeight(), next.getUlWeight()));
        merged.fetusPresentation(mergeValue(merged.getFetusPresentation(), next.getFetusPresentation()));
        return merged;
    }

    /**
     * Same fold for scanning mother rows; measuredBy is not among the merged fields.
     */
    private static ScanningObservationTableMotherRows mergeObservationTableScanRowsMother(ScanningObservationTableMotherRows merged, ScanningObservationTableMotherRows next) {
        merged.setDate(mergeValue(merged.getDate(), next.getDate()));
        merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
        merged.setId(mergeValue(merged.getId(), next.getId()));
        merged.setAmnioticFluid(mergeValue(merged.getAmnioticFluid(), next.getAmnioticFluid()));
        merged.setGestationAge(mergeValue(merged.getGestationAge(), next.getGestationAge()));
        merged.setCervix(mergeValue(merged.getCervix(), next.getCervix()));
        merged.setFlow(mergeValue(merged.getFlow(), next.getFlow()));
        merged.setDvp(mergeValue(merged.getDvp(), next.getDvp()));
        return merged;
    }

    /**
     * Returns preferred when it is non-null, otherwise secondary, otherwise null. For example,
     * mergeValue("a", null) gives "a" and mergeValue("a", "b") gives "b". The merge functions pass
     * the accumulated value as secondary and the next row's value as preferred, which is what
     * makes later rows win.
     */
    private static <T> T mergeValue(T secondary, T preferred) {
        return Stream.of(preferred, secondary).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Reads the mother-level ultrasound results of one document, turning lengths in mm into cm
     * with one decimal. Only an ultrasound gestation age is taken, the opposite of the clinical
     * mother row. Returns null when none of the five value fields is set, before any metadata is
     * filled.
     */
    private static ScanningObservationTableMotherRows toObservationTableScanRowMother(MeasurementData measurementData, String activityId) {

        ScanningObservationTableMotherRows row = new ScanningObservationTableMotherRows();

        Measurement afi = measurementData.getFirstResultByType(CDATranslationCode.UltraSoundResultAmnioticFluidAFI);
        row.amnioticFluid(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(afi)));

        Measurement ga = measurementData.getFirstResultByType(CDATranslationCode.GestationAge);
        row.gestationAge((ga != null && ga.getUltrasound()) ? ga.getValue() : null);

        Measurement cervix = measurementData.getFirstResultByType(CDATranslationCode.UltraSoundResulCervix);
        row.cervix(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(cervix)));

        Measurement flow = measurementData.getFirstResultByType(CDATranslationCode.UltraSoundResultFlow);
        row.flow(flow != null ? flow.getValue() : null);

        Measurement dvp = measurementData.getFirstResultByType(CDATranslationCode.UltraSoundResultAmnioticFluidDVP);
        row.dvp(dvp != null ? new NumericValueWithUnit().unit(dvp.getUnit()).value(new BigDecimal(dvp.getValue())) : null);
        row.dvp(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(dvp)));

        if (row.getGestationAge() == null && row.getAmnioticFluid() == null && row.getCervix() == null && row.getFlow() == null && row.getDvp() == null) {
            return null;
        }

        row.activityId(activityId);
        row.date(measurementData.getAuthorTime());
        row.id(measurementData.getDocumentId());
        row.measuredBy(Cda2ApiCommons.getHealthcarePerformer(measurementData.getPerformer()));
        return row;
    }

    /**
     * Reads one fetus's ultrasound weight, weight deviation and presentation. Gestation age comes
     * from the document's first, fetus-independent result but is left out of the emptiness check,
     * so it never makes a row by itself. The weight deviation is kept as a raw string in a
     * RangeValueWithUnit and is taken whatever its ultrasound flag.
     */
    private static ScanningObservationTableRows toObservationTableScanRowFetus(MeasurementData measurementData, String activityId, String id) {

        ScanningObservationTableRows row = new ScanningObservationTableRows();

        Measurement weight = measurementData.getResultByType(CDATranslationCode.FetusWeight, id);
        // Only ultrasound weights go here, and the value string must parse as a BigDecimal.
        row.ulWeight((weight != null && weight.getUltrasound()) ? new NumericValueWithUnit().unit(weight.getUnit()).value(new BigDecimal(weight.getValue())) : null);

        Measurement weightDeviation = measurementData.getResultByType(CDATranslationCode.UltraSoundResultWeightDeviation, id);
        row.weightDeviation((weightDeviation != null) ? new RangeValueWithUnit().unit(weightDeviation.getUnit()).value(weightDeviation.getValue()) : null);

        Measurement fetusPresentation = measurementData.getResultByType(CDATranslationCode.FetusPresentation, id);
        row.fetusPresentation((fetusPresentation != null && fetusPresentation.getUltrasound()) ? fetusPresentation.getValue() : null);

        Measurement ga = measurementData.getFirstResultByType(CDATranslationCode.GestationAge);
        row.gestationAge((ga != null && ga.getUltrasound()) ? ga.getValue() : null);

        if (row.getFetusPresentation() == null && row.getUlWeight() == null && row.getWeightDeviation() == null) {
            return null;
        }


        row.activityId(activityId);
        row.date(measurementData.getAuthorTime());
        row.measuredBy(Cda2ApiCommons.getHealthcarePerformer(measurementData.getPerformer()));
        return row;
    }
}
