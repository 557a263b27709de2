/*
 * Keeps observations in memory, keyed by the patient identifier that
 * Headers.getPatientIdentifier() supplies, and serves them as the ObservationService. The
 * constructor seeds one patient with clinical observations for activities "1" and "2". The save
 * methods build observations from request fields and pass each one through create, which stores a
 * copy under a new id. The two table methods split one patient's list into mother rows and
 * per-fetus rows, grouped by activity reference, then hand the table to ObservationDecorator. The
 * single database map is the only state, and every method reads or writes it; the patient and
 * episode arguments are never used to pick the patient.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

import dk.lansabex.nsp.maternity.data.StubConstants;
import dk.lansabex.nsp.maternity.data.exceptions.DataBlockedException;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.ObservationTemplates;
import dk.lansabex.nsp.maternity.data.model.decorator.ObservationDecorator;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCarePerformer;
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
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestBloodPressure;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMother;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableRows;
import dk.lansabex.nsp.maternity.data.service.ObservationService;
import dk.lansabex.nsp.maternity.facade.common.Constants;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

import static dk.lansabex.nsp.maternity.data.model.v1.ObservationType.*;

public class ObservationServiceStub implements ObservationService {

    /**
     * Each patient identifier maps to a list of observations in the order they were added; add
     * appends to the list for that key.
     */
    MultivaluedMap<String, Observation> database = new MultivaluedHashMap<>();

    public ObservationServiceStub() {
         // The list is copied into an ArrayList because Arrays.asList is fixed-size, and create
         // must be able to append to this patient's list later. Because the three-argument
         // randomObservation sets fetus "Foster 1", the seeded mother observations and the unnamed
         // activity-2 FETUS_ACTIVITY also belong to "Foster 1".
         database.put(StubConstants.getCpr(), new ArrayList<Observation>(Arrays.asList(
            randomObservation(WEIGHT, "1", Collections.singletonList(new ObservationValues().unit("kg").value("65"))),
            randomObservation(BLOOD_PRESSURE, "1", Collections.singletonList(new ObservationValues().name("Blodtryk").value("120/80").unit("mm Hg"))),
            randomObservation(URINE, "1", Collections.singletonList(new ObservationValues().name("Urin").value("+A"))),
            randomObservation(EDEMA, "1", Collections.singletonList(new ObservationValues().name("Ødem").value("+"))),
            randomObservation(PUBIS_MEASUREMENTS, "1", Collections.singletonList(new ObservationValues().name("Symfyse fundus mål").unit("cm").value("20"))),

            randomObservation(FETUS_ACTIVITY, "2", Collections.singletonList(new ObservationValues().name("Fosteraktivitet").value("+liv, +hjertelyd"))),

            // Two fetuses with data for activity 2
            randomObservation(FETUS_ACTIVITY, "2", "Foster 1", Collections.singletonList(new ObservationValues().name("Fosteraktivitet").value("+liv, +hjertelyd"))),
            randomObservation(FETUS_ACTIVITY, "2", "Foster 2", Collections.singletonList(new ObservationValues().name("Fosteraktivitet").value("+liv, +hjertelyd"))),
            randomObservation(FETUS_PRESENTATION, "2", "Foster 1", Collections.singletonList(new ObservationValues().name("Fosterpræsentation").value("H"))),
            randomObservation(FETUS_PRESENTATION, "2", "Foster 2", Collections.singletonList(new ObservationValues().name("Fosterpræsentation").value("H"))),
            randomObservation(FETUS_WEIGHT_ESTIMATE, "1", Collections.singletonList(new ObservationValues().name("Fosterskøn").value("3600").unit("g")))
         )));
    }

    @Override
    public ObservationTable getClinicalObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier) throws ResourceNotFoundException, DataBlockedException {
        // The patient comes from the request headers, not from xNSPGMPatientIdentifier or the
        // other parameters.
        String patientIdentifier = Headers.getPatientIdentifier();

        List<Observation> patientsObservations = database.get(patientIdentifier);
        // An unknown patient gives null here, while list() gives an empty list for the same case.
        if (patientsObservations == null) {
            return null;
        }

        // Only mother-related types are kept, bucketed by activity reference; each bucket becomes
        // one row below. Rows come out in the map's hash order, not necessarily in activity order.
        MultivaluedMap<String, Observation> mothersObservationsGroupedByActivity = new MultivaluedHashMap<>();
        patientsObservations.stream()
                .filter(x -> ObservationTemplates.CLINICAL_MOTHER_RELATED_TYPES.contains(x.getType()))
                .forEach(x -> mothersObservationsGroupedByActivity.add(x.getActivityReference(), x));

        ObservationTableMother mother = new ObservationTableMother();
        // Each field takes the first observation of its type in the bucket and the first value of
        // that observation. For the seeded activity "1", weight "65" kg becomes the numeric 65 kg,
        // and blood pressure stays the string "120/80". A type missing from the bucket leaves its
        // field null. The date is always five days before now and the gestation age is fixed.
        mothersObservationsGroupedByActivity.entrySet()
                .forEach(entry -> mother.getRows().add(new ObservationTableMotherRows()
                        .activityId(entry.getKey())
                        .date(OffsetDateTime.now().minusDays(5))
                        .bloodPressure(toStringValue(getSingleValue(findObservationByType(BLOOD_PRESSURE, entry.getValue()))))
                        .edema(toStringValue(getSingleValue(findObservationByType(EDEMA, entry.getValue()))))
                        .gestationAge("20+4")
                        .pubismeasurement(toNumericValue(getSingleValue(findObservationByType(PUBIS_MEASUREMENTS, entry.getValue()))))
                        .urine(toStringValue(getSingleValue(findObservationByType(URINE, entry.getValue()))))
                        .weight(toNumericValue(getSingleValue(findObservationByType(WEIGHT, entry.getValue()))))
                ));

        List<ObservationTableFetuses> fetuses = new ArrayList<>();
        // The outer key is the observation's fetus name and the inner map groups that fetus's
        // observations by activity reference.
        Map<String, MultivaluedMap<String, Observation>> observationsGroupedByFetusThenByActivity = new HashMap<>();
        patientsObservations.stream()
                .filter(x -> ObservationTemplates.CLINICAL_FETUS_RELATED_TYPES.contains(x.getType()))
                .forEach(x -> {
                    // A new fetus gets a fresh inner map from getOrDefault, and the put afterwards
                    // stores it so the next observation for that fetus finds it. For a fetus
                    // already present, the put stores the same map again.
                    MultivaluedMap<String, Observation> existingObservationsByActivity = observationsGroupedByFetusThenByActivity.getOrDefault(x.getFetus(), new MultivaluedHashMap<>());
                    existingObservationsByActivity.add(x.getActivityReference(), x);
                    observationsGroupedByFetusThenByActivity.put(x.getFetus(), existingObservationsByActivity);
                });

        observationsGroupedByFetusThenByActivity.entrySet().forEach(fetusData -> {
            // The fetus name is used as both id and name, e.g. "Foster 1".
            ObservationTableFetuses fetus = new ObservationTableFetuses().id(fetusData.getKey()).name(fetusData.getKey());
            fetusData.getValue().entrySet().forEach(rowData -> {
                // With the seed data, "Foster 1" has two FETUS_ACTIVITY observations for activity
                // "2", and findFirst takes the one added first. The text "+liv, +hjertelyd" is
                // split into ["+liv", "+hjertelyd"].
                ObservationTableRows row = new ObservationTableRows()
                        .activityId(rowData.getKey())
                        .date(OffsetDateTime.now().minusDays(5))
                        .gestationAge("20+5")
                        .fetusActivity(toArrayValue(getSingleValue(findObservationByType(FETUS_ACTIVITY, rowData.getValue()))))
                        .fetusPresentation(toStringValue(getSingleValue(findObservationByType(FETUS_PRESENTATION, rowData.getValue()))))
                        .fetusWeightEstimate(toNumericValue(getSingleValue(findObservationByType(FETUS_WEIGHT_ESTIMATE, rowData.getValue()))));
                fetus.getRows().add(row);
            });
            fetuses.add(fetus);
        });

        // The decorator runs only on the finished table, so rows built above must already hold all
        // their values.
        return ObservationDecorator.decorateObservationTable(new ObservationTable()
                .mother(mother)
                .fetuses(fetuses)
        );
    }

    @Override
    public ScanningObservationTable getUltrasoundObservationTable(String xNSPGMPlatform, String xNSPGMEpisodeOfCareIdentifier, String xNSPGMOrganizationSor, String xNSPGMPatientIdentifier) {
        // Follows the same path as the clinical table, with the scan type sets and columns.
        String patientIdentifier = Headers.getPatientIdentifier();

        List<Observation> patientsObservations = database.get(patientIdentifier);
        if (patientsObservations == null) {
            return null;
        }

        MultivaluedMap<String, Observation> mothersObservationsGroupedByActivity = new MultivaluedHashMap<>();
        patientsObservations.stream()
                .filter(x -> ObservationTemplates.SCAN_MOTHER_RELATED_TYPES.contains(x.getType()))
                .forEach(x -> mothersObservationsGroupedByActivity.add(x.getActivityReference(), x));

        ScanningObservationTableMother mother = new ScanningObservationTableMother();
        // Amniotic fluid, cervix and DVP must hold plain numbers because toNumericValue parses
        // them. Flow is passed through as stored text.
        mothersObservationsGroupedByActivity.entrySet()
                .forEach(entry -> mother.getRows().add(new ScanningObservationTableMotherRows()
                        .activityId(entry.getKey())
                        .date(OffsetDateTime.now().minusDays(5))
                        .gestationAge("22+4")
                        .amnioticFluid(toNumericValue(getSingleValue(findObservationByType(AMNIOTIC_FLUID, entry.getValue()))))
                        .cervix(toNumericValue(getSingleValue(findObservationByType(CERVIX, entry.getValue()))))
                        .dvp(toNumericValue(getSingleValue(findObservationByType(DVP, entry.getValue()))))
                        .flow(toStringValue(getSingleValue(findObservationByType(FLOW, entry.getValue()))))
                ));

        List<ScanningObservationTableFetuses> fetuses = new ArrayList<>();
        Map<String, MultivaluedMap<String, Observation>> observationsGroupedByFetusThenByActivity = new HashMap<>();
        patientsObservations.stream()
                .filter(x -> ObservationTemplates.SCAN_FETUS_RELATED_TYPES.contains(x.getType()))
                .forEach(x -> {
                    MultivaluedMap<String, Observation> existingObservationsByActivity = observationsGroupedByFetusThenByActivity.getOrDefault(x.getFetus(), new MultivaluedHashMap<>());
                    existingObservationsByActivity.add(x.getActivityReference(), x);
                    observationsGroupedByFetusThenByActivity.put(x.getFetus(), existingObservationsByActivity);
                });

        observationsGroupedByFetusThenByActivity.entrySet().forEach(fetusData -> {
            ScanningObservationTableFetuses fetus = new ScanningObservationTableFetuses().id(fetusData.getKey()).name(fetusData.getKey());
            fetusData.getValue().entrySet().forEach(rowData -> {
                // Weight deviation keeps its stored text unparsed as a range value, e.g. with unit
                // "%". The ultrasound weight is parsed as a number.
                ScanningObservationTableRows row = new ScanningObservationTableRows()
                        .activityId(rowData.getKey())
                        .date(OffsetDateTime.now().minusDays(5))
                        .gestationAge("22+4")
                        .fetusPresentation(toStringValue(getSingleValue(findObservationByType(FETUS_PRESENTATION, rowData.getValue()))))
                        .weightDeviation(toRangeValue(getSingleValue(findObservationByType(WEIGHT_DEVIATION, rowData.getValue()))))
                        .ulWeight(toNumericValue(getSingleValue(findObservationByType(FETUS_WEIGHT_ESTIMATE_ULTRASOUND, rowData.getValue()))));
                fetus.getRows().add(row);
            });
            fetuses.add(fetus);
        });

        return ObservationDecorator.decorateScanningObservationTable(new ScanningObservationTable()
                .mother(mother)
                .fetuses(fetuses)
        );
    }

    @Override
    public List<Observation> list() throws ResourceNotFoundException, DataBlockedException {
        String patientIdentifier = Headers.getPatientIdentifier();

        // An unknown patient yields an empty list rather than null.
        if (database.containsKey(patientIdentifier) == false) {
            return Collections.emptyList();
        }

        // Add the decorator fields
        return ObservationDecorator.decorateObservations(database.get(patientIdentifier));
    }

    @Override
    public Observation create(Observation request) {
        String patientIdentifier = Headers.getPatientIdentifier();
        // The id in the request is ignored, and every stored observation gets a new random UUID.
        // The other fields are copied by reference, so the values list is shared with the request
        // object.
        Observation observation = new Observation().id(UUID.randomUUID().toString());
        observation
            .activityReference(request.getActivityReference())
            .dateOfMeasurement(request.getDateOfMeasurement())
            .measuredBy(request.getMeasuredBy())
            .fetus(request.getFetus())
            .values(request.getValues());
        observation.type(request.getType());

        // For a patient with no entry yet, add creates the list. The returned object is the stored
        // one.
        database.add(patientIdentifier, observation);

        return observation;
    }

    @Override
    public void createScans(String patientId, String episodeOfCareId, String organisationSor, SaveUltrasoundObservationsRequest request) {
        // Observations are collected first and saved together at the end. Nothing here checks the
        // activity id, unlike createRegulars.
        List<Observation> observations = new ArrayList<>();

        if (request.getAmnioticFluid() != null) {
            // Mother-level scans pass an explicit null fetus, so they are not tagged "Foster 1"
            // the way the three-argument overload would tag them.
            observations.add(randomObservation(AMNIOTIC_FLUID, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Fostervand").value(request.getAmnioticFluid().toString()))));
        }

        if (request.getFlow() != null) {
            observations.add(randomObservation(FLOW, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Flow").value(request.getFlow().toString()))));
        }

        if (request.getCervix() != null) {
            observations.add(randomObservation(CERVIX, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Cervix").value(stringify(request.getCervix())).unit("cm"))));
        }

        if (request.getDvp() != null) {
            observations.add(randomObservation(DVP, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("DVP").value(stringify(request.getDvp())).unit("ml"))));
        }

        // Each fetus entry adds up to three observations, each tagged with that fetus's id. A
        // field left null produces no observation.
        for (SaveUltrasoundObservationsRequestFetuses fetus : request.getFetuses()) {
            if (fetus.getUlWeight() != null) {
                observations.add(randomObservation(FETUS_WEIGHT_ESTIMATE_ULTRASOUND, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("UL Vægt").value(stringify(fetus.getUlWeight())).unit("g"))));
            }
            if (fetus.getWeightDeviation() != null) {
                observations.add(randomObservation(WEIGHT_DEVIATION, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("Vægtafvigelse").value(stringify(fetus.getWeightDeviation())).unit("%"))));
            }
            if (fetus.getFetusPresentation() != null) {
                observations.add(randomObservation(FETUS_PRESENTATION, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("Fos. Præ.").value(fetus.getFetusPresentation().toString()))));
            }
        }

        // Each built observation passes through create, which gives it a second new id and files
        // it under the header patient, not under patientId.
        observations.forEach(x -> create(x));
    }

    @Override
    public void createRegulars(String patientId, String episodeOfCareId, String organisationSor, SaveRegularObservationsRequest request) {
        // Regular observations require an activity id because the table methods group rows by it.
        if (request.getActivityId() == null) {
            throw new IllegalArgumentException("You must provude an activity ID!");
        }

        List<Observation> observations = new ArrayList<>();

        if (request.getWeight() != null) {
            observations.add(randomObservation(WEIGHT, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Vægt").value(stringify(request.getWeight())).unit("kg"))));
        }

        if (request.getBloodPressure() != null) {
            SaveRegularObservationsRequestBloodPressure bloodPressure = request.getBloodPressure();
            // Systolic 120 and diastolic 80 give "120/80". The concatenation is never null, so a
            // missing part appears as the text "null".
            observations.add(randomObservation(BLOOD_PRESSURE, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Blodtryk").value(stringify(bloodPressure.getSystolic() + "/" + bloodPressure.getDiastolic())).unit("mm Hg"))));
        }

        if (request.getUrine() != null) {
            // The urine findings are joined with ", ", e.g. ["+A", "+P"] becomes "+A, +P".
            observations.add(randomObservation(URINE, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Urin").value(StringUtils.join(request.getUrine(), ", ")))));
        }

        if (request.getEdema() != null) {
            observations.add(randomObservation(EDEMA, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Ødem").value(request.getEdema()))));
        }

        if (request.getPubismeasurement() != null) {
            observations.add(randomObservation(PUBIS_MEASUREMENTS, request.getActivityId(), null, Collections.singletonList(new ObservationValues().name("Symfyse fundus mål").value(stringify(request.getPubismeasurement())).unit("cm"))));
        }

        for (SaveRegularObservationsRequestFetuses fetus : request.getFetuses()) {
            if (fetus.getFetusPresentation() != null) {
                observations.add(randomObservation(FETUS_PRESENTATION, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("Fos. Præ.").value(fetus.getFetusPresentation().toString()))));
            }

            if (fetus.getFetusWeightEstimate() != null) {
                observations.add(randomObservation(FETUS_WEIGHT_ESTIMATE, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("Fosterskøn").value(stringify(fetus.getFetusWeightEstimate())).unit("g"))));
            }

            // An empty activity list is skipped like a null one. The entries are joined with ","
            // and no space, e.g. "+liv,+hjertelyd"; toArrayValue trims when splitting, so the list
            // reads back the same.
            if (fetus.getFetusActivity() != null && fetus.getFetusActivity().size() > 0) {
                observations.add(randomObservation(FETUS_ACTIVITY, request.getActivityId(), fetus.getId(), Collections.singletonList(new ObservationValues().name("Fosteraktivitet").value(String.join(",", fetus.getFetusActivity())))));
            }
        }

        observations.forEach(x -> create(x));
    }

    /**
     * Defaults the fetus to "Foster 1"; only the constructor's seed data uses this overload.
     */
    private static Observation randomObservation(ObservationType type, String activityId, List<ObservationValues> values) {
        return randomObservation(type, activityId, "Foster 1", values);
    }

    /**
     * Every observation gets a random id, a fixed test organization as performer, and the current
     * time in Constants.ZONE_ID as measurement date, whatever the request held.
     */
    private static Observation randomObservation(ObservationType type, String activityId, String fetusName, List<ObservationValues> values) {
        Observation result = new Observation().id(UUID.randomUUID().toString());

        result
                .type(type)
                .activityReference(activityId)
                .values(values)
                .measuredBy(new HealthCarePerformer().healthCareOrganization(new HealthCareOrganization().sorId("sorIdForTest").name("Sor Name for test")))
                .dateOfMeasurement(OffsetDateTime.now(Constants.ZONE_ID))
                .fetus(fetusName);

        return result;
    }

    private Optional<Observation> findObservationByType(ObservationType type, List<Observation> observations) {
        // Enum identity comparison is enough here. The first match in list order wins, so the
        // earliest saved observation of a type shadows later ones in the same activity.
        return observations.stream().filter(x -> x.getType() == type).findFirst();
    }

    private ObservationValues getSingleValue(Optional<Observation> observation) {
        if (observation.isPresent()) {
            // Only the first value is read. An observation whose values list is empty throws
            // IndexOutOfBoundsException and fails the table request.
            return observation.get().getValues().get(0);
        }
        return null;
    }

    /**
     * The stored string is kept as is, with its unit, and is not parsed.
     */
    private RangeValueWithUnit toRangeValue(ObservationValues value) {
        if ((value != null) && (value.getValue() != null)) {
            return new RangeValueWithUnit()
                .value(value.getValue())
                .unit(value.getUnit());
        }

        return null;
    }

    /**
     * The value must be a plain number: "65" gives 65 and "20.5" gives 20.5, while "3600 g" throws
     * NumberFormatException and fails the whole table request.
     */
    private NumericValueWithUnit toNumericValue(ObservationValues value) {
        if ((value != null) && (value.getValue() != null)) {
            return new NumericValueWithUnit()
                    .value(new BigDecimal(value.getValue()))
                    .unit(value.getUnit());
        }

        return null;
    }

    /**
     * A missing observation gives null; otherwise the raw stored string is returned unchanged.
     */
    private String toStringValue(ObservationValues value) {
        if ((value == null)) {
            return null;
        }

        return value.getValue();
    }

    private List<String> toArrayValue(ObservationValues value) {
        if ((value == null)) {
            return null;
        }

        // Splits on commas and trims each part, so "+liv, +hjertelyd" and "+liv,+hjertelyd" both
        // give ["+liv", "+hjertelyd"].
        return Arrays.stream(value.getValue().split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * Null stays null instead of becoming the text "null"; anything else goes through
     * String.valueOf, e.g. a BigDecimal 20.5 gives "20.5".
     */
    private String stringify(Object stringToBe) {
        if (stringToBe == null) {
            return null;
        }
        return String.valueOf(stringToBe);
    }

}
