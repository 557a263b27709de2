/*
 * Builds the JSON-facing CarePlan model from aggregated care-plan data read from clinical
 * documents. map walks each stored activity and converts its code, location, performer, linked
 * note and linked measurements. It then marks ownership by whether the activity is attributed to
 * the login. createNew and createBlocked produce placeholder plans with sentinel ids and version
 * -1 when no stored plan can be shown.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.cdadefinitions.CDATranslationCode;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityLocation;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityLocationAddress;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityPlannedTime;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityPractitioner;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlanResponsibleOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.Code;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.data.model.v1.Observation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationValues;
import dk.lansabex.nsp.maternity.facade.common.Constants;
import dk.lansabex.nsp.maternity.facade.common.model.SorEntity;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GCPDataMapper {

    private final SoresService soresService;

    public GCPDataMapper(SoresService soresService) {
        this.soresService = soresService;
    }

    /**
     * Returns an unsaved plan for the given episode of care. The sentinel document id, version -1
     * and status NEW mark it as not yet stored. The responsible organization is the login SOR
     * entity with source SOR, so loginSorEntity must not be null.
     */
    public CarePlan createNew(String episodeOfCareId, String patientId, SorEntity loginSorEntity) throws IOException {
        CarePlan carePlan = new CarePlan();
        carePlan.setId(DataMapperHelper.DOCUMENT_ID_NOT_FOUND);
        carePlan.setVersion(new BigDecimal(-1));
        carePlan.setDocumentStatus(CarePlan.DocumentStatusEnum.NEW);
        carePlan.setPatient(patientId);
        carePlan.setProcessId(episodeOfCareId);
        carePlan.setTitle("Graviditetsforløbsplan");
        carePlan.setResponsibleOrganization(new CarePlanResponsibleOrganization()
                .id(loginSorEntity.getSorId())
                .source("SOR"));
        return carePlan;
    }

    /**
     * Maps a stored plan to the JSON model with status ACTIVE. For each activity it gathers the
     * note and the measurement documents that the aggregated data links to the activity id, groups
     * measurements into observations, and fills the activity fields. Activities keep the order
     * returned by getActivities().
     */
    public CarePlan map(AggregatedGCPData gcpData) throws IOException {
        CarePlan carePlan = new CarePlan();
        carePlan.setId(gcpData.getDocumentId());
        // The version passes through intValue(), so only its integer part reaches the BigDecimal.
        carePlan.setVersion(new BigDecimal(gcpData.getVersionNumber().intValue()));
        carePlan.setDocumentStatus(CarePlan.DocumentStatusEnum.ACTIVE);
        carePlan.setPatient(gcpData.getRecordTarget());
        carePlan.setTitle(gcpData.getTitle());
        carePlan.setDescription(gcpData.getDescription());

        carePlan.setProcessId(gcpData.getPregnancyCourseId());
        CarePlanResponsibleOrganization responsibleOrganization = new CarePlanResponsibleOrganization();
        responsibleOrganization.setId(gcpData.getAuthorSor());
        responsibleOrganization.setSource("SOR");
        carePlan.setResponsibleOrganization(responsibleOrganization);

        List<Activity> activitiesForCarePlan = new ArrayList<>();

        for (GCPData.Activity gcpActivity : gcpData.getActivities()) {
            Activity activity = new Activity();
            Code code = gcpActivity.getCode() == null
                    ? null
                    : new Code()
                    .code(gcpActivity.getCode().getCode())
                    .codeSystem(gcpActivity.getCode().getSystem())
                    .display(gcpActivity.getCode().getDisplay());

            ActivityLocation location = null;
            GMData.Location gcpActivityLocation = gcpActivity.getLocation();
            if (gcpActivityLocation != null) {
                // Street lines are joined with a comma and a space, so lines "A" and "B" become
                // "A, B". The location's address is dereferenced directly, so a non-null location
                // must carry an address.
                location = new ActivityLocation().address(
                        new ActivityLocationAddress()
                                .city(gcpActivityLocation.getAddress().getCity())
                                .street(String.join(", ", gcpActivityLocation.getAddress().getStreetAddressLines()))
                                .zip(gcpActivityLocation.getAddress().getPostalCode())
                )
                        .organizationName(gcpActivityLocation.getName());
            }

            GMData.Performer gcpActivityPerformer = gcpActivity.getPerformer();
            ActivityPractitioner practitioner = gcpActivityPerformer == null
                    ? null
                    : new ActivityPractitioner()
                    .organizationName(gcpActivityPerformer.getName())
                    .healthCareActorsIdentification(gcpActivityPerformer.getSorCode())
            ;

            // Drives ownership below: CURRENTUSER when the aggregated data attributes this
            // activity to the login, otherwise OTHERUSER.
            boolean isActivityFromLogin = gcpData.isActivityFromLogin(gcpActivity);

            // At most one note is attached per activity; when there is none, the activity's note
            // stays null.
            ResumeData resumeData = gcpData.getNoteForActivity(gcpActivity.getId());

            Note note = resumeData == null ? null : new Note()
                    .documentUniqueId(resumeData.getDocumentId())
                    .version(BigDecimal.valueOf(resumeData.getVersion()))
                    .authorSor(resumeData.getAuthorSor())
                    .authorName(resumeData.getAuthorName())
                    .date(resumeData.getAuthorTime())
                    .title(resumeData.getTitle())
                    .content(resumeData.getDescription());

            List<Observation> observations = new ArrayList<>();

            List<MeasurementData> measurementsForActivity = gcpData.getObservationsForActivity(gcpActivity.getId());
            for (MeasurementData measurementData : measurementsForActivity) {

                // Groups this document's measurements by observation type. Measurements whose
                // translation code is null or not a blood-pressure code map to a null type. The
                // loop over ObservationType.values() never asks for that key, so those
                // measurements produce no observation.
                MapWrapper<ObservationType, Measurement> measurements = new MapWrapper<>();
                measurementData.getMeasurements().forEach(
                        measurement -> measurements.put(toObservationType(measurement.getTranslationCode()), measurement)
                );

                // Produces one Observation per type present in this measurement document. For
                // example, a systolic and a diastolic reading in the same document become one
                // BLOOD_PRESSURE observation with two values. Several measurement documents for
                // one activity give several observations.
                for (ObservationType observationType : ObservationType.values()) {
                    List<Measurement> measurementList = measurements.get(observationType);
                    if (measurementList != null && !measurementList.isEmpty()) {
                        observations.add(mapObservation(
                                gcpActivity.getId(),
                                observationType,
                                measurementData,
                                measurementList)
                        );
                    }
                }
            }

            activity
                    .code(code)
                    .description(gcpActivity.getDescription())
                    .id(gcpActivity.getId())
                    .kind(gcpActivity.getKind() == null ? null : gcpActivity.getKind().name())
                    .location(location)
                    .note(note)
                    .observations(observations)
                    .practitioner(practitioner)
                    .reference(gcpActivity.getReference())
                    .status(mapActivityStatus(gcpActivity.getStatus()))
                    .ownership(isActivityFromLogin ? Activity.OwnershipEnum.CURRENTUSER : Activity.OwnershipEnum.OTHERUSER)
                    .title(gcpActivity.getTitle());

            GCPData.Period scheduledPeriod = gcpActivity.getScheduledPeriod();
            // Planned time is set only when both ends are present; a period with just a start
            // leaves plannedTime unset. Instants are rendered in Constants.ZONE_ID.
            if (scheduledPeriod != null && scheduledPeriod.getFrom() != null && scheduledPeriod.getTo() != null) {
                activity.plannedTime(new ActivityPlannedTime()
                        .from(OffsetDateTime.ofInstant(scheduledPeriod.getFrom(), Constants.ZONE_ID))
                        .to(OffsetDateTime.ofInstant(scheduledPeriod.getTo(), Constants.ZONE_ID))
                );
            }

            activitiesForCarePlan.add(activity);
        }

        carePlan.activities(activitiesForCarePlan);

        return carePlan;
    }

    /**
     * Builds one observation from a measurement document. The id, version, author time and
     * organization name come from the document. Each measurement of the type becomes a value
     * carrying its value, its unit and its code as the name, in list order.
     */
    private Observation mapObservation(String activityId, ObservationType observationType, MeasurementData measurementData, List<Measurement> measurementList) {
        return new Observation()
                .id(measurementData.getDocumentId())
                .version(measurementData.getVersion())
                .type(observationType)
                .activityReference(activityId)
                .dateOfMeasurement(measurementData.getAuthorTime())
                .measuredBy(measurementData.getRepresentedOrganizationName())
                .values(measurementList
                        .stream()
                        .map(measurement -> {
                            return new ObservationValues().value(measurement.getValue())
                                    .unit(measurement.getUnit())
                                    .name(measurement.getCode());
                        })
                        .collect(Collectors.toList()));
    }

    /**
     * Only the systolic and diastolic blood-pressure codes map to a type, both to BLOOD_PRESSURE;
     * every other code, and null, gives null.
     */
    private ObservationType toObservationType(CDATranslationCode translationCode) {
        if (translationCode == null) {
            return null;
        }

        switch (translationCode) {
            case ClinicalVitalSignSystolicBloodPressure:
            case ClinicalVitalSignDiastolicBloodPressure:
                return ObservationType.BLOOD_PRESSURE;
            default:
                return null;
        }
    }

    /**
     * Collapses the internal request statuses into the four JSON statuses. The four closed states
     * all become FINISHED, which is why the reverse mapping in GCPJSON2CDAMapper consults the
     * stored status. A null status throws NullPointerException from the switch.
     */
    static Activity.StatusEnum mapActivityStatus(GCPData.RequestStatus status) {
        switch (status) {
            case New:
                return Activity.StatusEnum.EXPECTED;
            case Active:
                return Activity.StatusEnum.PLANNED;

            case Obsolete:
            case Completed:
            case Aborted:
            case Nullified:
                return Activity.StatusEnum.FINISHED;
            case Cancelled:
                return Activity.StatusEnum.CANCELLED;
            default:
                //Defensive programming
                return null;
        }
    }

    /**
     * Returns a PARTIAL plan that reveals only the patient: id and process id are sentinels,
     * version is -1, and no title, organization or activities are set.
     */
    public CarePlan createBlocked(AggregatedGCPData gcpData) {
        CarePlan carePlan = new CarePlan();
        carePlan.setId(DataMapperHelper.DOCUMENT_ID_NOT_FOUND);
        carePlan.setVersion(new BigDecimal(-1));
        carePlan.setDocumentStatus(CarePlan.DocumentStatusEnum.PARTIAL);
        carePlan.setPatient(gcpData.getRecordTarget());
        carePlan.setProcessId(DataMapperHelper.EPISODE_OF_CARE_NOT_FOUND);
        return carePlan;
    }
}
