/*
 * Maps measurement data from clinical documents into API observation models. It builds either a
 * single Observation for one observation type, or two tables (clinical and ultrasound scanning),
 * each with mother rows and per-fetus rows. toObservationType groups translation codes into
 * observation types. The table builders walk every activity of the aggregated data and build at
 * most one row per document, dropping rows that have nothing to show. Each activity's rows are
 * sorted by date. On non-web platforms with more than one document, they are reduced into a single
 * row through mergeValue, where the later non-null value wins. Millimetre values are turned into
 * centimetres by convert.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.phmr2observation;

import dk.lansabex.nsp.maternity.GCPData;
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode.*;
import static dk.lansabex.nsp.maternity.data.model.mapper.Cda2ApiCommons.getHealthcarePerformer;
import static dk.lansabex.nsp.maternity.data.model.v1.ObservationType.*;
import static java.util.Comparator.comparing;

public class MeasurementDataMapper {

  /**
   * Divisor that convert uses to turn millimetres into centimetres, e.g. 325 mm / 10 = 32.5 cm.
   */
  private static final BigDecimal mmToCmDivideFactor = new BigDecimal(10);

  /**
   * Builds one Observation from the measurements whose interpretation code equals id, and returns
   * null when none match. For fetus-related types, id also serves as the fetus label "Foster " +
   * id. Because Objects.equals is used, a null id selects measurements whose interpretation code
   * is null.
   */
  public static Observation mapToObservation(String activityId,
      ObservationType observationType,
      MeasurementData measurementData,
      List<Measurement> measurementList,
      String id) {

    if (measurementList.stream().noneMatch(measurement -> Objects.equals(measurement.getInterpretationCode(), id))) {
      return null;
    }
    // isFetusRelated runs for every call that gets here and throws for a null or unlisted type, so
    // such types fail here rather than yielding an observation without a fetus label.
    return new Observation()
        .id(measurementData.getDocumentId())
        .type(observationType)
        .activityReference(activityId)
        .dateOfMeasurement(measurementData.getServiceStartTime())
        .measuredBy(getHealthcarePerformer(measurementData.getPerformer()))
        .fetus(isFetusRelated(observationType) && (id != null) ? "Foster " + id : null)
        .values(
            measurementList.stream()
                .filter(measurement -> Objects.equals(measurement.getInterpretationCode(), id))
                .sorted((m1, m2) -> {
                  // Blood pressure values are ordered by their translation code's code, so the
                  // systolic and diastolic entries always come out in the same order. Other types
                  // compare equal, and since sorting an ordered stream is stable, they keep the
                  // list's order.
                  if (BLOOD_PRESSURE.equals(observationType)) {
                    return m1.getTranslationCode().getCode().compareTo(m2.getTranslationCode().getCode());
                  }
                  return 0;
                })
                .map(measurement -> mapToObservationValues(measurement, observationType))
                .collect(Collectors.toList())
        );
  }

  /**
   * Turns one measurement into a display value. Urine values go through the old-to-new symbol
   * mapping, length measurements are converted from mm to cm, and everything else keeps its value
   * trimmed. The display name always comes from toClientViewName.
   */
  private static ObservationValues mapToObservationValues(Measurement measurement, ObservationType observationType) {
    switch (observationType) {
      case URINE:
        // convertOldValuesToNewValues switches on the string, so a null urine value throws a
        // NullPointerException here.
        String value = convertOldValuesToNewValues(measurement.getValue());
        return new ObservationValues()
                .value(value)
                .unit(measurement.getUnit())
                .name(toClientViewName(observationType));
      case PUBIS_MEASUREMENTS:
      case DVP:
      case CERVIX:
      case AMNIOTIC_FLUID:
        // The measurement is non-null here, so convert never returns null. A value "45" in unit
        // "mm" becomes 4.5 "cm", while a value already in "cm" is passed through unchanged. The
        // value must parse as a BigDecimal, or a NumberFormatException is thrown.
        NumericValueWithUnit converted = convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(measurement));
        return new ObservationValues()
            .value(
                converted
                    .getValue()
                    .toString()
            )
            .unit(converted.getUnit())
            .name(toClientViewName(observationType));
      default:
        return new ObservationValues()
            .value(measurement.getValue() == null ? null : measurement.getValue().trim())
            .unit(measurement.getUnit())
            .name(toClientViewName(observationType));
    }
  }

  /**
   * Says whether a type belongs to a single fetus. It throws a RuntimeException for null and for
   * any type not listed in the switch, so adding a new ObservationType needs a case here.
   */
  @SuppressWarnings("squid:S1192")
  public static boolean isFetusRelated(ObservationType observationType) {
    if (observationType == null) {
      throw new RuntimeException("Unknown observation type: " + observationType);
    }
    switch (observationType) {
      case PUBIS_MEASUREMENTS:
      case DVP:
      case CERVIX:
      case AMNIOTIC_FLUID:
      case URINE:
      case WEIGHT:
      case BLOOD_PRESSURE:
      case EDEMA:
      case FLOW:
      case GESTATION_AGE:
      case GESTATION_AGE_ULTRASOUND:
        return false;
      case WEIGHT_DEVIATION:
      case FETUS_ACTIVITY:
      case FETUS_PRESENTATION:
      case FETUS_PRESENTATION_ULTRASOUND:
      case FETUS_WEIGHT_ESTIMATE:
      case FETUS_WEIGHT_ESTIMATE_ULTRASOUND:
        return true;
      default:
        throw new RuntimeException("Unknown observation type: " + observationType);
    }
  }

  @SuppressWarnings("squid:S1192")
  private static String toClientViewName(ObservationType observationType) {
    // Gives the Danish display name for a type, or null for a null type. Types without their own
    // case, such as CERVIX, AMNIOTIC_FLUID and FLOW, get the fallback text in the default branch.
    if (observationType == null) return null;

    switch (observationType) {
      case PUBIS_MEASUREMENTS:
        return "Symfyse fundus mål";
      case DVP:
        return "DVP";
      case BLOOD_PRESSURE:
        return "Blodtryk";
      case URINE:
        return "Urin";
      case EDEMA:
        return "Ødem";
      case FETUS_WEIGHT_ESTIMATE:
      case FETUS_WEIGHT_ESTIMATE_ULTRASOUND:
        // The replace strips the accent, so the returned text is "Fosterskøn".
        return "Fostérskøn".replace("é", "e");
      case GESTATION_AGE:
      case GESTATION_AGE_ULTRASOUND:
        return "Gestatitionsalder";
      case WEIGHT:
        return "Vægt";
      case WEIGHT_DEVIATION:
        return "Vægtafvigelse";
      case FETUS_PRESENTATION:
      case FETUS_PRESENTATION_ULTRASOUND:
        return "Fosterpræsentation";
      case FETUS_ACTIVITY:
        return "Fosteraktivitet";
      default:
        return "Mangler Oversættelse";
    }
  }

  /**
   * Maps a measurement's translation code to its observation type. Several codes collapse into one
   * type: both blood pressure codes give BLOOD_PRESSURE, and all four urine codes give URINE.
   * Gestation age, fetus weight and fetus presentation split on the ultrasound flag. A null
   * measurement, a null code or an unmapped code gives null.
   */
  public static ObservationType toObservationType(Measurement measurement) {
    if (measurement == null || measurement.getTranslationCode() == null) {
      return null;
    }

    switch (measurement.getTranslationCode()) {
      case UltraSoundResulCervix:
        return CERVIX;
      case UltraSoundResultAmnioticFluidAFI:
        return AMNIOTIC_FLUID;
      case UltraSoundResultAmnioticFluidDVP:
        return DVP;
      case GestationAge:
        if (measurement.getUltrasound()) {
          return GESTATION_AGE_ULTRASOUND;
        } else {
          return GESTATION_AGE;
        }
      case UltraSoundResultFlow:
        return FLOW;
      case ClinicalVitalSignSystolicBloodPressure:
      case ClinicalVitalSignDiastolicBloodPressure:
        return BLOOD_PRESSURE;
      case ClinicalResultEdema:
        return EDEMA;
      case ClinicalResultUrinLeukocytes:
      case ClinicalResultUrinNitrit:
      case ClinicalResultUrinGlucose:
      case ClinicalResultUrinAlbumin:
        return URINE;
      case ClinicalResultMotherWeight:
        return WEIGHT;
      case UltraSoundResultWeightDeviation:
        return WEIGHT_DEVIATION;
      case FetusWeight:
        if (measurement.getUltrasound()) {
          return FETUS_WEIGHT_ESTIMATE_ULTRASOUND;
        } else {
          return FETUS_WEIGHT_ESTIMATE;
        }
      case FetusPresentation:
        if (measurement.getUltrasound()) {
          return FETUS_PRESENTATION_ULTRASOUND;
        } else {
          return FETUS_PRESENTATION;
        }
      case ClinicalResultFetusActivityLife:
      case ClinicalResultFetusActivityPulse:
        return FETUS_ACTIVITY;
      case ClinicalResultSymphesisFundus:
        return PUBIS_MEASUREMENTS;
      default:
        return null;
    }
  }

  /**
   * Builds the clinical observation table. For each activity it creates the mother rows and, for
   * every fetus id seen in the activity's documents, that fetus's rows. A fetus table is shared
   * across activities by id, so rows for the same fetus from later activities are appended to it
   * in activity order.
   */
  @SuppressWarnings({"squid:S3776","squid:S3358"})
  public static ObservationTable mapToObservationTable(
      AggregatedGCPData gcpData,
      Headers.Platform platform
  ) {
    ObservationTableMother tableMother = new ObservationTableMother();
    List<ObservationTableMotherRows> motherRows = tableMother.getRows();
    List<ObservationTableFetuses> tablesFetuses = new ArrayList<>();

    for (GCPData.Activity gcpActivity : gcpData.getActivities()) {

      List<MeasurementData> observationsForActivity = gcpData.getObservationsForActivity(gcpActivity.getId());

      // The stream is lazy and is consumed only after the fetus loop. Rows are ordered by date
      // ascending, so in a reduce the later documents' values win.
      Stream<ObservationTableMotherRows> observationTableMotherRowsStream = observationsForActivity.stream()
          .map(measurementData -> toObservationTableMotherRow(measurementData, gcpActivity.getId()))
          .filter(Objects::nonNull)
          .sorted(comparing(ObservationTableMotherRows::getDate));

      // Fetus ids are the union across all documents of the activity. A set gives no fixed order,
      // so the order of fetus tables is not defined by id.
      Set<String> fetusIds = observationsForActivity.stream()
          .map(MeasurementData::getFetusIds)
          .flatMap(Collection::stream)
          .collect(Collectors.toSet());

      for (String id : fetusIds) {
        Stream<ObservationTableRows> observationTableRowsStream = observationsForActivity.stream()
            .map(measurementData -> toObservationTableRowFetus(measurementData, gcpActivity.getId(), id))
            .filter(Objects::nonNull)
            .sorted(comparing(ObservationTableRows::getDate));

        List<ObservationTableRows> rows;
        // Merging depends on the number of documents in the activity, counted before empty rows
        // are dropped. For example, with three documents on a non-web platform, two fetus rows
        // collapse into one; on WEB the same two rows are kept separately.
        if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
          // The reduce starts from the first row, so if every document was filtered out no row is
          // produced, and the emptiness check below skips it.
          rows = observationTableRowsStream
              .reduce(MeasurementDataMapper::mergeObservationTableFetusRows)
              .map(Collections::singletonList).orElse(Collections.emptyList());
        } else {
          rows = observationTableRowsStream.collect(Collectors.toList());
        }

        if (!rows.isEmpty()) {
          // A fetus already present from an earlier activity receives the new rows, which keeps
          // one table per fetus id.
          Optional<ObservationTableFetuses> existingTable = tablesFetuses.stream()
              .filter(t -> id.equals(t.getId()))
              .findFirst();

          if (existingTable.isPresent()) {
            existingTable.get().getRows().addAll(rows);
          } else {
            ObservationTableFetuses table = new ObservationTableFetuses()
                .name("Foster " + id).id(id).rows(new ArrayList<>(rows));
            tablesFetuses.add(table);
          }
        }
      }

      // The same merging rule applies to the mother rows. The reduce changes the earliest row in
      // place and adds it once.
      if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {

        // As with the fetus rows, an activity whose rows were all filtered out adds no mother row
        // here.
        observationTableMotherRowsStream
            .reduce(MeasurementDataMapper::mergeObservationTableMotherRows)
            .ifPresent(motherRows::add);

      } else {
        motherRows.addAll(observationTableMotherRowsStream.collect(Collectors.toList()));
      }

    }

    return new ObservationTable()
        .mother(tableMother)
        .fetuses(tablesFetuses);
  }

  /**
   * Builds one clinical mother row from a document, taking the first result of each code, or
   * returns null when no column has a value. Blood pressure is shown as "systolic/diastolic", e.g.
   * "120/80", only when both parts exist.
   */
  private static ObservationTableMotherRows toObservationTableMotherRow(
      MeasurementData measurementData,
      String activityId
  ) {

    ObservationTableMotherRows row = new ObservationTableMotherRows();

    Measurement diastolic = measurementData.getFirstResultByType(ClinicalVitalSignDiastolicBloodPressure);
    Measurement systolic = measurementData.getFirstResultByType(ClinicalVitalSignSystolicBloodPressure);

    row.bloodPressure(
        (diastolic != null && systolic != null)
            ? systolic.getValue() + "/" + diastolic.getValue()
            : null);

    Measurement ga = measurementData.getFirstResultByType(GestationAge);
    // Only the first gestation-age result is looked at. If that one is flagged ultrasound, the
    // column stays empty even if a non-ultrasound result follows.
    row.gestationAge(ga != null && !ga.getUltrasound() ? ga.getValue() : null);

    Measurement weight = measurementData.getFirstResultByType(ClinicalResultMotherWeight);
    // The weight value must parse as a BigDecimal, or a NumberFormatException is thrown.
    row.weight(weight != null ?
        new NumericValueWithUnit().unit(weight.getUnit()).value(new BigDecimal(weight.getValue()))
        : null);

    Measurement urinAlbumin = measurementData.getFirstResultByType(ClinicalResultUrinAlbumin);
    Measurement urinGlucosis = measurementData.getFirstResultByType(ClinicalResultUrinGlucose);
    Measurement urinLeukocytes = measurementData.getFirstResultByType(ClinicalResultUrinLeukocytes);
    Measurement urinNitrit = measurementData.getFirstResultByType(ClinicalResultUrinNitrit);

    // This joins the available urine results with ", ", or gives "" when none exist. It is part
    // of the emptiness check below, so a row that has only urine results is kept.
    row.urine(createUrine(urinAlbumin, urinGlucosis, urinLeukocytes, urinNitrit));

    Measurement edema = measurementData.getFirstResultByType(ClinicalResultEdema);
    row.edema(edema != null ? edema.getValue() : null);

    Measurement pubisMeasurement = measurementData.getFirstResultByType(ClinicalResultSymphesisFundus);
    // The symphysis-fundus value is converted from mm to cm when its unit is "mm", and left as it
    // is otherwise.
    row.pubismeasurement(
        convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(pubisMeasurement)));

    //We filter away rows without results to show
    if ((row.getPubismeasurement() == null) &&
        (row.getUrine() == null || row.getUrine().isEmpty()) &&
        (row.getEdema() == null) &&
        (row.getBloodPressure() == null) &&
        (row.getGestationAge() == null) &&
        (row.getWeight() == null)) {
      // Returning null lets the caller drop this document through its nonNull filter.
      return null;
    }

    // Identity and date fields are set only after the emptiness check, so they never count as
    // content that keeps a row.
    row.activityId(activityId);
    row.id(measurementData.getDocumentId());
    row.createdDate(measurementData.getAuthorTime());
    row.date(measurementData.getServiceStartTime());
    row.measuredBy(getHealthcarePerformer(measurementData.getPerformer()));
    return row;
  }

  /**
   * Wraps a measurement's value and unit as a number, or gives null for a null measurement. The
   * value must parse as a BigDecimal.
   */
  private static NumericValueWithUnit getNumericValueValueWithUnit(Measurement measurement) {
    return measurement != null ?
        new NumericValueWithUnit()
            .unit(measurement.getUnit())
            .value(new BigDecimal(measurement.getValue())) : null;
  }

  /**
   * Returns null if any argument is null, and returns the input unchanged if its unit is not
   * fromUnit. Otherwise it divides the value in place to one decimal, rounding toward negative
   * infinity, and sets toUnit. For example, 47.9 mm gives 4.79, which floors to 4.7 cm.
   */
  private static NumericValueWithUnit convert(
      String fromUnit,
      String toUnit,
      BigDecimal divideFactor,
      NumericValueWithUnit numericValueWithUnit
  ) {
    if (numericValueWithUnit == null || fromUnit == null || toUnit == null || divideFactor == null) {
      return null;
    }
    if (!fromUnit.equals(numericValueWithUnit.getUnit())) {
      return numericValueWithUnit;
    }
    return numericValueWithUnit
        .value(numericValueWithUnit
            .getValue()
            .divide(
                divideFactor, 1,
                RoundingMode.FLOOR
            )
        )
        .unit(toUnit);
  }

  /**
   * @param merged Merged object - the values will be saved in this table
   * @param next   New values which replace the merged values where present
   * @return Combined table
   */
  private static ObservationTableMotherRows mergeObservationTableMotherRows(
      ObservationTableMotherRows merged,
      ObservationTableMotherRows next
  ) {
    // Each field takes next's value when it is non-null and otherwise keeps merged's. createdDate
    // and measuredBy are not touched, so they stay from the earliest row, while id follows the
    // latest row that has one.
    merged.setDate(mergeValue(merged.getDate(),next.getDate()));
    merged.setActivityId(mergeValue(merged.getActivityId(),next.getActivityId()));
    merged.setId(mergeValue(merged.getId(),next.getId()));
    merged.setBloodPressure(mergeValue(merged.getBloodPressure(),next.getBloodPressure()));
    merged.setGestationAge(mergeValue(merged.getGestationAge(),next.getGestationAge()));
    merged.setWeight(mergeValue(merged.getWeight(),next.getWeight()));
    // An empty urine string from next counts as missing, so earlier urine results are not wiped
    // out by a later document without urine.
    merged.setUrine(mergeValue(merged.getUrine(),next.getUrine().isEmpty() ? null : next.getUrine()));
    merged.setEdema(mergeValue(merged.getEdema(),next.getEdema()));
    merged.setPubismeasurement(mergeValue(merged.getPubismeasurement(),next.getPubismeasurement()));
    return merged;
  }

  @SuppressWarnings("squid:S1192")
  private static String createUrine(
      Measurement urinAlbumin,
      Measurement urinGlucosis,
      Measurement urinLeukocytes,
      Measurement urinNitrit
  ) {
    // Joins the results in the fixed order albumin, glucose, leukocytes, nitrite. For example,
    // only "Leu" and "Nit" give "+L, +N".
    return Stream.of(urinAlbumin, urinGlucosis, urinLeukocytes, urinNitrit)
        .filter(Objects::nonNull)
        .map(Measurement::getValue)
        .map(MeasurementDataMapper::convertOldValuesToNewValues)
        .collect(Collectors.joining(", "));
  }

  @SuppressWarnings("squid:S1192")
  private static String convertOldValuesToNewValues(String s) {
    // Rewrites the older urine symbols into the newer form, e.g. "S" becomes "+S", and leaves any
    // other string as it is. A null argument throws a NullPointerException from the string switch.
    switch (s) {
      case "S":
        return "+S";
      case "Leu":
        return "+L";
      case "Nit":
        return "+N";
      default:
        return s;
    }
  }

  /**
   * Builds one clinical row for a fetus from a document, using only results that are not flagged
   * ultrasound, or returns null when nothing is shown. Presentation, weight and activity are
   * looked up by fetus id. Gestation age is taken from the whole document, so the same value goes
   * into every fetus's row.
   */
  private static ObservationTableRows toObservationTableRowFetus(
      MeasurementData measurementData,
      String activityId,
      String id
  ) {

    ObservationTableRows row = new ObservationTableRows();

    Measurement ga = measurementData.getResultsByType(GestationAge).stream()
        .filter(measurement -> !measurement.getUltrasound())
        .findFirst()
        .orElse(null);
    row.gestationAge(ga != null ? ga.getValue() : null);

    Measurement fetusPresentation = measurementData.getResultsByTypeAndFetusId(FetusPresentation, id).stream()
        .filter(measurement -> !measurement.getUltrasound())
        .findFirst()
        .orElse(null);
    row.fetusPresentation(fetusPresentation != null ? fetusPresentation.getValue() : null);

    Measurement fetusWeight = measurementData.getResultsByTypeAndFetusId(FetusWeight, id).stream()
        .filter(measurement -> !measurement.getUltrasound())
        .findFirst()
        .orElse(null);
    row.fetusWeightEstimate(fetusWeight != null ?
        new NumericValueWithUnit().unit(fetusWeight.getUnit()).value(new BigDecimal(fetusWeight.getValue()))
        : null);

    Measurement fetusPulse = measurementData.getResultsByTypeAndFetusId(ClinicalResultFetusActivityPulse, id).stream()
        .filter(measurement -> !measurement.getUltrasound())
        .findFirst()
        .orElse(null);
    Measurement fetusLife = measurementData.getResultsByTypeAndFetusId(ClinicalResultFetusActivityLife, id).stream()
        .filter(measurement -> !measurement.getUltrasound())
        .findFirst()
        .orElse(null);
    // The activity list holds the pulse first and the life sign second, each only when present, so
    // it may be empty but is never null.
    List<String> lifeSigns = new ArrayList<>();
    if (fetusPulse != null) {
      lifeSigns.add(fetusPulse.getValue());
    }
    if (fetusLife != null) {
      lifeSigns.add(fetusLife.getValue());
    }
    row.fetusActivity(lifeSigns);

    //We filter away rows without results to show
    if ((row.getGestationAge() == null) &&
        (row.getFetusPresentation() == null) &&
        (row.getFetusWeightEstimate() == null) &&
        (row.getFetusActivity().isEmpty())) {
      // A document with only a gestation age still yields a row here, and does so for every fetus
      // id in the activity.
      return null;
    }

    row.id(measurementData.getDocumentId());
    row.activityId(activityId);
    row.createdDate(measurementData.getAuthorTime());
    row.date(measurementData.getServiceStartTime());
    row.measuredBy(getHealthcarePerformer(measurementData.getPerformer()));
    return row;
  }

  /**
   * Combines two clinical fetus rows field by field, with next's non-null values winning. id,
   * createdDate and measuredBy are not merged, so they stay from the earliest row.
   */
  private static ObservationTableRows mergeObservationTableFetusRows(
      ObservationTableRows merged,
      ObservationTableRows next
  ) {
    merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
    merged.setDate(mergeValue(merged.getDate(), next.getDate()));
    merged.setGestationAge(mergeValue(merged.getGestationAge(), next.getGestationAge()));
    merged.setFetusPresentation(mergeValue(merged.getFetusPresentation(), next.getFetusPresentation()));
    merged.setFetusWeightEstimate(mergeValue(merged.getFetusWeightEstimate(), next.getFetusWeightEstimate()));
    // Activity lists are never null on rows built here. On a merge the latest non-empty list
    // replaces the earlier one instead of combining with it.
    merged.setFetusActivity(mergeValue(merged.getFetusActivity(), next.getFetusActivity().isEmpty() ? null : next.getFetusActivity()));
    return merged;
  }

  /**
   * Builds the ultrasound scanning table with the same per-activity structure as
   * mapToObservationTable: the mother rows come from amniotic fluid, cervix, flow, DVP and
   * gestation age, and the fetus rows come from ultrasound-flagged fetus measurements.
   */
  @SuppressWarnings("squid:S3776")
  public static ScanningObservationTable mapToScanningObservationTable(
      AggregatedGCPData gcpData,
      Headers.Platform platform
  ) {
    ScanningObservationTableMother tableMother = new ScanningObservationTableMother();
    List<ScanningObservationTableMotherRows> motherRows = tableMother.getRows();
    List<ScanningObservationTableFetuses> tablesFetuses = new ArrayList<>();

    for (GCPData.Activity gcpActivity : gcpData.getActivities()) {

      List<MeasurementData> observationsForActivity = gcpData.getObservationsForActivity(gcpActivity.getId());

      // This lazy stream is consumed only after the fetus loop. Sorting by date ascending lets
      // later documents win in the reduce.
      Stream<ScanningObservationTableMotherRows> scanningObservationTableMotherRowsStream = observationsForActivity.stream()
          .map(measurementData -> toObservationTableScanRowMother(measurementData, gcpActivity.getId()))
          .filter(Objects::nonNull)
          .sorted(comparing(ScanningObservationTableMotherRows::getDate));

      // This is the union of fetus ids over the activity's documents, in no fixed order.
      Set<String> fetusIds = observationsForActivity.stream()
          .map(MeasurementData::getFetusIds)
          .flatMap(Collection::stream)
          .collect(Collectors.toSet());

      for (String id : fetusIds) {
        Stream<ScanningObservationTableRows> scanningObservationTableRowsStream = observationsForActivity.stream()
            .map(measurementData -> toObservationTableScanRowFetus(measurementData, gcpActivity.getId(), id))
            .filter(Objects::nonNull)
            .sorted(comparing(ScanningObservationTableRows::getDate));

        List<ScanningObservationTableRows> rows;
        // Rows are reduced only on non-web platforms when the activity has more than one document,
        // counted before filtering.
        if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {
          rows = scanningObservationTableRowsStream
              .reduce(MeasurementDataMapper::mergeObservationTableScanRowsFetus)
              .map(Collections::singletonList).orElse(Collections.emptyList());
        } else {
          rows = scanningObservationTableRowsStream.collect(Collectors.toList());
        }

        if (!rows.isEmpty()) {
          Optional<ScanningObservationTableFetuses> existingTable = tablesFetuses.stream()
              .filter(t -> id.equals(t.getId()))
              .findFirst();

          if (existingTable.isPresent()) {
            existingTable.get().getRows().addAll(rows);
          } else {
            ScanningObservationTableFetuses newTable = new ScanningObservationTableFetuses()
                .name("Foster " + id).id(id).rows(new ArrayList<>(rows));
            tablesFetuses.add(newTable);
          }
        }
      }

      // Mother rows follow the same rule. The reduced row is the earliest row, changed in place.
      if (platform != Headers.Platform.WEB && observationsForActivity.size() > 1) {


        scanningObservationTableMotherRowsStream
            .reduce(MeasurementDataMapper::mergeObservationTableScanRowsMother)
            .ifPresent(motherRows::add);

      } else {
        motherRows.addAll(scanningObservationTableMotherRowsStream.collect(Collectors.toList()));
      }
    }

    return new ScanningObservationTable()
        .mother(tableMother)
        .fetuses(tablesFetuses);
  }

  /**
   * Unlike the clinical fetus merge, this one also carries id, createdDate and measuredBy from the
   * latest row that has them, with next's non-null values always winning.
   */
  private static ScanningObservationTableRows mergeObservationTableScanRowsFetus(
      ScanningObservationTableRows merged,
      ScanningObservationTableRows next
  ) {
    merged.setActivityId(mergeValue(merged.getActivityId(), next.getActivityId()));
    merged.setDate(mergeValue(merged.getDate(), next.getDate()));
    // id, createdDate, measuredBy and gestationAge are merged in the same way as the other values.
    merged.id(mergeValue(merged.getId(), next.getId()));
    merged.createdDate(mergeValue(merged.getCreatedDate(), next.getCreatedDate()));
    merged.measuredBy(mergeValue(merged.getMeasuredBy(), next.getMeasuredBy()));
    merged.gestationAge(mergeValue(merged.getGestationAge(), next.getGestationAge()));
    merged.weightDeviation(mergeValue(merged.getWeightDeviation(), next.getWeightDeviation()));
    merged.ulWeight(mergeValue(merged.getUlWeight(), next.getUlWeight()));
    merged.fetusPresentation(mergeValue(merged.getFetusPresentation(), next.getFetusPresentation()));
    return merged;
  }

  /**
   * @param merged Merged object - the values will be saved in this table
   * @param next   New values which replace the merged values where present
   * @return Combined table
   */
  private static ScanningObservationTableMotherRows mergeObservationTableScanRowsMother(
      ScanningObservationTableMotherRows merged,
      ScanningObservationTableMotherRows next
  ) {
    // Only the listed fields are merged. createdDate and measuredBy stay from the earliest row.
    merged.setDate(mergeValue(merged.getDate(),next.getDate()));
    merged.setActivityId(mergeValue(merged.getActivityId(),next.getActivityId()));
    merged.setId(mergeValue(merged.getId(),next.getId()));
    merged.setAmnioticFluid(mergeValue(merged.getAmnioticFluid(),next.getAmnioticFluid()));
    merged.setGestationAge(mergeValue(merged.getGestationAge(),next.getGestationAge()));
    merged.setCervix(mergeValue(merged.getCervix(),next.getCervix()));
    merged.setFlow(mergeValue(merged.getFlow(),next.getFlow()));
    merged.setDvp(mergeValue(merged.getDvp(),next.getDvp()));
    return merged;
  }

  /**
   * Returns preferred when it is non-null, otherwise secondary, and null if both are null. For
   * example, ("120/80", null) gives "120/80", while ("120/80", "130/85") gives "130/85".
   */
  @SuppressWarnings("unchecked")
  private static <T> T mergeValue(T secondary, T preferred) {
    return Stream.of(preferred, secondary)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(null);
  }

  /**
   * Builds one scanning mother row from a document, or returns null when no column has a value.
   * AFI, cervix and DVP go through mm-to-cm conversion, flow is kept as text, and gestation age is
   * the first result flagged ultrasound.
   */
  private static ScanningObservationTableMotherRows toObservationTableScanRowMother(
      MeasurementData measurementData,
      String activityId
  ) {

    ScanningObservationTableMotherRows row = new ScanningObservationTableMotherRows();

    Measurement afi = measurementData.getFirstResultByType(UltraSoundResultAmnioticFluidAFI);
    row.amnioticFluid(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(afi)));

    Measurement ga = measurementData.getResultsByType(GestationAge).stream()
        .filter(Measurement::getUltrasound)
        .findFirst()
        .orElse(null);
    row.gestationAge(ga != null && ga.getUltrasound() ? ga.getValue() : null);

    Measurement cervix = measurementData.getFirstResultByType(UltraSoundResulCervix);
    row.cervix(convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(cervix)));

    Measurement flow = measurementData.getFirstResultByType(UltraSoundResultFlow);
    row.flow(flow != null ? flow.getValue() : null);

    Measurement dvp = measurementData.getFirstResultByType(UltraSoundResultAmnioticFluidDVP);
    row.dvp(
        dvp != null ?
            new NumericValueWithUnit().unit(dvp.getUnit()).value(new BigDecimal(dvp.getValue()))
            : null);
    row.dvp(
        convert("mm", "cm", mmToCmDivideFactor, getNumericValueValueWithUnit(dvp))
    );

    //We filter away rows without results to show
    if ((row.getGestationAge() == null) &&
        (row.getAmnioticFluid() == null) &&
        (row.getCervix() == null) &&
        (row.getFlow() == null) &&
        (row.getDvp() == null)) {
      return null;
    }

    row.id(measurementData.getDocumentId());
    row.activityId(activityId);
    row.createdDate(measurementData.getAuthorTime());
    row.date(measurementData.getServiceStartTime());
    row.id(measurementData.getDocumentId());
    row.measuredBy(getHealthcarePerformer(measurementData.getPerformer()));

    return row;
  }

  /**
   * Builds one scanning row for a fetus from the ultrasound-flagged results with that fetus id,
   * plus the document's first ultrasound gestation age.
   */
  private static ScanningObservationTableRows toObservationTableScanRowFetus(
      MeasurementData measurementData,
      String activityId,
      String id
  ) {

    ScanningObservationTableRows row = new ScanningObservationTableRows();

    Measurement weight = measurementData.getResultsByTypeAndFetusId(FetusWeight, id).stream()
        .filter(Measurement::getUltrasound)
        .findFirst()
        .orElse(null);
    row.ulWeight(weight != null ?
        new NumericValueWithUnit().unit(weight.getUnit()).value(new BigDecimal(weight.getValue()))
        : null);

    Measurement weightDeviation = measurementData.getResultsByTypeAndFetusId(UltraSoundResultWeightDeviation, id).stream()
        .filter(Measurement::getUltrasound)
        .findFirst()
        .orElse(null);
    // The weight deviation is passed on as its raw string, without parsing it into a number.
    row.weightDeviation(weightDeviation != null ?
        new RangeValueWithUnit().unit(weightDeviation.getUnit()).value(weightDeviation.getValue())
        : null);

    Measurement fetusPresentation = measurementData.getResultsByTypeAndFetusId(FetusPresentation, id).stream()
        .filter(Measurement::getUltrasound)
        .findFirst()
        .orElse(null);
    row.fetusPresentation(
        fetusPresentation != null && fetusPresentation.getUltrasound() ? fetusPresentation.getValue() : null
    );

    Measurement ga = measurementData.getResultsByType(GestationAge).stream()
        .filter(Measurement::getUltrasound)
        .findFirst()
        .orElse(null);
    row.gestationAge(ga != null && ga.getUltrasound() ? ga.getValue() : null);

    //We filter away rows without results to show
    if ((row.getFetusPresentation() == null) &&
        (row.getUlWeight() == null) &&
        (row.getWeightDeviation() == null)) {
      // Gestation age is not part of this check, so a document with only an ultrasound gestation
      // age gives a mother row but no fetus row.
      return null;
    }

    // Identity fields are set only for rows that passed the check.
    row.id(measurementData.getDocumentId());
    row.activityId(activityId);
    row.createdDate(measurementData.getAuthorTime());
    row.date(measurementData.getServiceStartTime());
    row.measuredBy(getHealthcarePerformer(measurementData.getPerformer()));

    return row;
  }

}
