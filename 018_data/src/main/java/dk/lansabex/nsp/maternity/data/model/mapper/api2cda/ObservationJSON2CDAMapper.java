/*
 * Converts regular and ultrasound observation requests from the API into PHMR measurement CDA
 * documents and returns them as DOM elements. Each request is first flattened into a list of
 * Measurement values, optional fields are skipped when null, and then the document is built with a
 * random UUID as its id and the request date as its time. Edema and urine values are validated
 * through InputValidator along the way, and a bad value aborts the mapping with a bad-request
 * ProblemDetailsException. Serialization is delegated to DataMapperHelper.getElement.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda;

import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.measurement.MeasurementClinicalDocumentMapper;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.facade.common.model.ProblemDetailsInvalidparams;
import dk.lansabex.nsp.maternity.measurement.FetusPresentation;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.UltraSoundFlow;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hl7.v3.POCDMT000040RecordTarget;
import org.w3c.dom.Element;

public class ObservationJSON2CDAMapper {

    /**
     * Shared static mapper used by the ultrasound overload; the regular overload builds its own
     * instance per call.
     */
    public static final MeasurementClinicalDocumentMapper measurementCDAMapper = new MeasurementClinicalDocumentMapper();

    public static Element mapToPhmrCda(final SaveRegularObservationsRequest saveRegularObservationsRequest,
                                       final Performer performer,
                                       final POCDMT000040RecordTarget recordTarget) {
        // A fresh random UUID is used as the document id on every call, so mapping the same
        // request twice yields two distinct documents.
        final org.hl7.v3.ClinicalDocument phmrCda = new MeasurementClinicalDocumentMapper().createMeasurementCda(
                UUID.randomUUID().toString(),
                saveRegularObservationsRequest.getDate().toInstant(),
                null,
                performer,
                recordTarget,
                mapToMeasurements(saveRegularObservationsRequest)
        );
        return DataMapperHelper.getElement(phmrCda);
    }

    public static Element mapToPhmrCda(final SaveUltrasoundObservationsRequest saveUltrasoundObservationsRequest,
                                       final Performer performer,
                                       final POCDMT000040RecordTarget recordTarget) {
        final org.hl7.v3.ClinicalDocument phmrCda = measurementCDAMapper.createMeasurementCda(
                UUID.randomUUID().toString(),
                saveUltrasoundObservationsRequest.getDate().toInstant(),
                null,
                performer,
                recordTarget,
                mapToMeasurements(saveUltrasoundObservationsRequest)
        );
        return DataMapperHelper.getElement(phmrCda);
    }

    private static List<Measurement> mapToMeasurements(final SaveUltrasoundObservationsRequest saveUltrasoundObservationsRequest) {
        if (saveUltrasoundObservationsRequest == null) {
            return null;
        }
        final List<Measurement> measurements = new ArrayList<>();
        // Gestational age is only added when an offset date is present; the true flag passed here
        // is false in the regular-observation path.
        if (saveUltrasoundObservationsRequest.getOffsetDate() != null) {
            measurements.add(Measurement.gestationAge(
                    calculateGestationAge(saveUltrasoundObservationsRequest.getOffsetDate(), saveUltrasoundObservationsRequest.getDate()),
                    true));
        }
        if (saveUltrasoundObservationsRequest.getAmnioticFluid() != null) {
            // The value is scaled by ten before it is stringified, so a BigDecimal of 3.5 is sent
            // as "35.0". The scale of the product equals the input's scale.
            measurements.add(Measurement.amnioticFluidAfi(
                    saveUltrasoundObservationsRequest.getAmnioticFluid().multiply(new BigDecimal(10)).toString()
            ));
        }
        if (saveUltrasoundObservationsRequest.getDvp() != null) {
            measurements.add(Measurement.amnioticFluidDVP(
                    saveUltrasoundObservationsRequest.getDvp().multiply(new BigDecimal(10)).toString()
            ));
        }
        if (saveUltrasoundObservationsRequest.getCervix() != null) {
            measurements.add(Measurement.cervix(
                    saveUltrasoundObservationsRequest.getCervix().multiply(new BigDecimal(10)).toString()
            ));
        }
        if (saveUltrasoundObservationsRequest.getFlow() != null) {
            measurements.add(Measurement.flow(mapUltrasoundFlowEnum(saveUltrasoundObservationsRequest.getFlow())));
        }
        // Each fetus contributes only its non-null fields, tagged with its own id so measurements
        // for several fetuses stay distinguishable.
        if (saveUltrasoundObservationsRequest.getFetuses() != null && !saveUltrasoundObservationsRequest.getFetuses().isEmpty()) {
            saveUltrasoundObservationsRequest.getFetuses().forEach(fetusObs -> {
                if (fetusObs.getFetusPresentation() != null) {
                    measurements.add(Measurement.fetusPresentation(
                            mapFetusPresentationEnum(fetusObs.getFetusPresentation()),
                            true,
                            fetusObs.getId()
                    ));
                }
                if (fetusObs.getUlWeight() != null) {
                    measurements.add(Measurement.fetusWeight(
                            fetusObs.getUlWeight().toString(),
                            true,
                            fetusObs.getId()
                    ));
                }
                if (fetusObs.getWeightDeviation() != null) {
                    measurements.add(Measurement.fetusWeightDeviation(
                            fetusObs.getWeightDeviation(),
                            fetusObs.getId()));
                }
            });
        }
        return measurements;
    }

    /**
     * Whole days between the two dates, as ChronoUnit counts them, are written as weeks "+"
     * remaining days. For example, 45 days gives "6+3" and 280 days gives "40+0".
     */
    private static String calculateGestationAge(final OffsetDateTime offsetDate, final OffsetDateTime date) {
        final long daysSinceLastPeriod = ChronoUnit.DAYS.between(offsetDate, date);
        return Math.floorDiv(daysSinceLastPeriod, 7) + "+" + (daysSinceLastPeriod % 7);
    }

    private static List<Measurement> mapToMeasurements(final SaveRegularObservationsRequest observation) {
        if (observation == null) {
            return null;
        }
        final List<Measurement> measurements = new ArrayList<>();

        if (observation.getOffsetDate() != null) {
            measurements.add(Measurement.gestationAge(
                    calculateGestationAge(observation.getOffsetDate(), observation.getDate()),
                    false));
        }

        if (observation.getBloodPressure() != null) {
            final Integer diastolic = observation.getBloodPressure().getDiastolic();
            if (diastolic != null) {
                measurements.add(Measurement.diastolicBP(diastolic.toString()));
            }
            final Integer systolic = observation.getBloodPressure().getSystolic();
            if (systolic != null) {
                measurements.add(Measurement.systolicBP(systolic.toString()));
            }
        }
        final String edema = observation.getEdema();
        if (edema != null) {
            // Anything other than "+", "++" or "-" aborts the whole mapping with a bad request
            // naming the edema field. Measurements collected so far are discarded with the
            // exception.
            if (!InputValidator.edemaIsValid(edema)) {
                final String detail = edema + " does not match regex " + InputValidator.EDEMA_REGEX;
                throw DataMapperHelper.badRequest(detail, Collections.singletonList(
                        new ProblemDetailsInvalidparams().name("Edema").path("SaveRegularObservationsRequest.edema").reason(detail)));
            }
            measurements.add(Measurement.edema(edema));
        }
        if (observation.getPubismeasurement() != null) {
            // Scaled by ten before stringifying, as with the ultrasound lengths: 32.5 becomes
            // "325.0".
            measurements.add(Measurement.symphesisFundus(
                    observation.getPubismeasurement().multiply(new BigDecimal(10)).toString()
            ));
        }
        final List<String> urine = observation.getUrine();
        if (urine != null && !urine.isEmpty()) {
            // All urine values are validated before any is mapped, so an invalid list adds no
            // urine measurements at all.
            if (!InputValidator.urinASLeuNitIsValid(urine)) {
                final String detail = "\"" + StringUtils.join(urine, ", ") + "\" indeholder forkerte v\u00e6rdier, enten ukendte v\u00e6rdier eller flere v\u00e6rdier for samme m\u00e5ling";
                throw DataMapperHelper.badRequest(detail, Collections.singletonList(
                        new ProblemDetailsInvalidparams().name("Urin").path("SaveRegularObservationsRequest.urin").reason(detail)));
            }
            // Each accepted value carries exactly one of the uppercase letters A, S, L or N, which
            // routes it to one category. For example, "spor A" goes to albumin and "-N" to
            // nitrite.
            urine.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> s.contains("A"))
                    .forEach(s -> measurements.add(Measurement.urinAlbumin(s)));
            urine.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> s.contains("S"))
                    .forEach(s -> measurements.add(Measurement.urinGlucose(s)));
            urine.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> s.contains("L"))
                    .forEach(s -> measurements.add(Measurement.urinLeukocytes(s)));
            urine.stream()
                    .filter(Objects::nonNull)
                    .filter(s -> s.contains("N"))
                    .forEach(s -> measurements.add(Measurement.urinNitrit(s)));
        }
        final BigDecimal weight = observation.getWeight();
        if (weight != null) {
            measurements.add(Measurement.motherWeight(weight.toString()));
        }
        if (observation.getFetuses() != null && !observation.getFetuses().isEmpty()) {
            observation.getFetuses().forEach(fetusObs -> {
                if (fetusObs.getFetusPresentation() != null) {
                    measurements.add(Measurement.fetusPresentation(
                            mapFetusPresentationEnum(fetusObs.getFetusPresentation()),
                            false,
                            fetusObs.getId()
                    ));
                }
                if (fetusObs.getFetusWeightEstimate() != null) {
                    measurements.add(Measurement.fetusWeight(
                            fetusObs.getFetusWeightEstimate().toString(),
                            false,
                            fetusObs.getId()
                    ));
                }
                final List<String> fetusActivity = fetusObs.getFetusActivity();
                // Only "+liv" and "+hjertelyd" produce measurements; any other activity entries
                // are ignored.
                if (fetusActivity != null && !fetusActivity.isEmpty()) {
                    if (fetusActivity.contains("+liv")) {
                        measurements.add(Measurement.fetusActivityLife(fetusObs.getId()));
                    }
                    if (fetusActivity.contains("+hjertelyd")) {
                        measurements.add(Measurement.fetusActivityPulse("+hjertelyd", fetusObs.getId()));
                    }
                }
            });
        }

        return measurements;
    }

    /**
     * Null maps to null; a constant with no counterpart below throws IllegalArgumentException, so
     * adding a new API value needs a case here.
     */
    private static FetusPresentation mapFetusPresentationEnum(final dk.lansabex.nsp.maternity.data.model.v1.FetusPresentation fetusPresentation) {
        if (fetusPresentation == null) {
            return null;
        }
        switch (fetusPresentation) {
            case UK:
                return FetusPresentation.UK;
            case TV:
                return FetusPresentation.TV;
            case H:
                return FetusPresentation.H;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * ABNORMAL maps to Deviated and TOBECONTINUED to the generator's ToBeConitnued constant.
     * Unmapped constants throw IllegalArgumentException.
     */
    private static UltraSoundFlow mapUltrasoundFlowEnum(final SaveUltrasoundObservationsRequest.FlowEnum flow) {
        if (flow == null) {
            return null;
        }
        switch (flow) {
            case NORMAL:
                return UltraSoundFlow.Normal;
            case ABNORMAL:
                return UltraSoundFlow.Deviated;
            case TOBECONTINUED:
                return UltraSoundFlow.ToBeConitnued;
            default:
                throw new IllegalArgumentException();
        }
    }
}
