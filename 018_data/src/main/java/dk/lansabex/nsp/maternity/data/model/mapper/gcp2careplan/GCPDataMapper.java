/*
 * Turns aggregated care-plan data into the API CarePlan model, and also builds placeholder plans
 * for new or blocked cases. map walks each source activity and builds its code, location,
 * performer, note and observations, looking up notes and measurements in AggregatedGCPData by
 * activity id. It then derives planned and conducted times for the activity. Observations are
 * deduplicated per observation type and fetus, keeping the newest measurement. The static helpers
 * map request statuses to activity statuses and performers to organizations, and the class keeps
 * no state between calls.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gcp2careplan;

import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GMData;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.data.model.mapper.phmr2observation.MeasurementDataMapper;
import dk.lansabex.nsp.maternity.data.model.mapper.prvs2note.ResumeDataMapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGCPData;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityLocation;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityLocationAddress;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityPlannedTime;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityPractitioner;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlanResponsibleOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.Code;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.data.model.v1.Observation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationType;
import dk.lansabex.nsp.maternity.facade.common.Constants;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.measurement.Measurement;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class GCPDataMapper {

    /**
     * Builds a placeholder plan for an episode that has no document yet: id "404DocumentId",
     * version -1 and status NEW. A responsible organization object is always attached, but its id
     * and "SOR" source are only filled in when loginSorEntity is not null, so a null login gives
     * an empty organization.
     */
    public CarePlan createNew(String episodeOfCareId, String patientId, SorEntity loginSorEntity) throws IOException {
        CarePlan carePlan = new CarePlan();
        carePlan.setId("404DocumentId");
        carePlan.setVersion(new BigDecimal(-1));
        carePlan.setDocumentStatus(CarePlan.DocumentStatusEnum.NEW);
        carePlan.setPatient(patientId);
        carePlan.setProcessId(episodeOfCareId);
        carePlan.setTitle("Graviditetsforløbsplan");
        CarePlanResponsibleOrganization carePlanResponsibleOrganization = new CarePlanResponsibleOrganization();
        if (loginSorEntity != null) {
            carePlanResponsibleOrganization
                    .id(loginSorEntity.getSorId())
                    .source("SOR");
        }
        carePlan.setResponsibleOrganization(carePlanResponsibleOrganization);
        return carePlan;
    }

    public CarePlan map(AggregatedGCPData gcpData) throws IOException {
        CarePlan carePlan = new CarePlan();

        carePlan.setId(gcpData.getDocumentId());
        // The version number is passed through intValue before becoming a BigDecimal, so the
        // plan's version is a whole number.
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

            // The Code stays null when the activity has no code; otherwise code, system and
            // display are copied one to one.
            Code code = gcpActivity.getCode() == null ? null :
                    new Code()
                    .code(gcpActivity.getCode().getCode())
                    .codeSystem(gcpActivity.getCode().getSystem())
                    .display(gcpActivity.getCode().getDisplay())
            ;
            GMData.Location gcpActivityLocation = gcpActivity.getLocation();
            ActivityLocation location = null;
            // Only the location itself is null-checked, so the address and its line list must be
            // present whenever a location is. Address lines are joined with ", ", so ["Vej 1", "2.
            // sal"] becomes "Vej 1, 2. sal".
            if (gcpActivityLocation != null) {
                location = new ActivityLocation()
                        .address(new ActivityLocationAddress()
                                .city(gcpActivityLocation.getAddress().getCity())
                                .street(String.join(", ", gcpActivityLocation.getAddress().getAddressLines()))
                                .zip(gcpActivityLocation.getAddress().getPostalCode()))
                        .organizationName(gcpActivityLocation.getName());
            }

            GMData.Performer gcpActivityPerformer = gcpActivity.getPerformer();
            ActivityPractitioner practitioner = gcpActivityPerformer == null ? null : new ActivityPractitioner()
                    .organizationName(gcpActivityPerformer.getOrgName())
                    .healthCareActorsIdentification(gcpActivityPerformer.getSorCode());

            // This flag only decides ownership below: true gives CURRENTUSER, false gives
            // OTHERUSER.
            boolean isActivityFromLogin = gcpData.isActivityFromLogin(gcpActivity);

            String careplanIdForActivity = gcpData.getCareplanIdForActivity(gcpActivity.getId());

            // resumeData is kept in its raw form because its service start time is needed later
            // for the conducted time. A mapped note gets the activity's care-plan id and the
            // activity title as its own title.
            ResumeData resumeData = gcpData.getNoteForActivity(gcpActivity.getId());
            Note note = ResumeDataMapper.mapToNote(resumeData);
            if (note != null) {
                note.setCareplanId(careplanIdForActivity);
                note.setTitle(gcpActivity.getTitle());
            }

            List<Observation> observations = getObservationsForActivity(gcpData, gcpActivity.getId());
            activity
                    .code(code)
                    .description(gcpActivity.getDescription())
                    .id(gcpActivity.getId())
                    .careplanId(careplanIdForActivity)
                    .kind(gcpActivity.getKind() == null ? null : gcpActivity.getKind().name())
                    .location(location)
                    .note(note)
                    .scheduledString(gcpActivity.getScheduledString())
                    .observations(observations)
                    .practitioner(practitioner)
                    .reference(gcpActivity.getReference())
                    .status(mapActivityStatus(gcpActivity.getStatus()))
                    .ownership(isActivityFromLogin ? Activity.OwnershipEnum.CURRENTUSER : Activity.OwnershipEnum.OTHERUSER)
                    .title(gcpActivity.getTitle());

            // A planned time is set only when both ends are present; a half-open period leaves
            // plannedTime unset. Both instants are shown as offsets in Constants.ZONE_ID.
            GCPData.Period scheduledPeriod = gcpActivity.getScheduledPeriod();
            if (scheduledPeriod != null && scheduledPeriod.getFrom() != null && scheduledPeriod.getTo() != null) {
                activity.plannedTime(new ActivityPlannedTime()
                        .from(OffsetDateTime.ofInstant(scheduledPeriod.getFrom(), Constants.ZONE_ID))
                        .to(OffsetDateTime.ofInstant(scheduledPeriod.getTo(), Constants.ZONE_ID)));
            }

            // FINISHED covers the source statuses Obsolete, Completed, Aborted and Nullified, so
            // only those activities get a conducted time. The time comes from the raw
            // measurements, not from the deduplicated observations.
            if (Activity.StatusEnum.FINISHED.equals(activity.getStatus())) {
                activity.conductedTime(getFirstServiceTimeFromNoteAndObservations(resumeData, gcpData.getObservationsForActivity(gcpActivity.getId())));
            }

            activitiesForCarePlan.add(activity);
        }
        carePlan.activities(activitiesForCarePlan);

        return carePlan;
    }

    /**
     * Returns the earliest service start time among the note and the measurements. Example: a note
     * at 10:00 and measurements at 09:00 and 11:00 give 09:00. While conducted is still null it
     * takes the next measurement's time even if that is null, so a note of null with measurements
     * [null, 12:00] yields 12:00. If there is no note and no measurements, the result is null.
     */
    private OffsetDateTime getFirstServiceTimeFromNoteAndObservations(ResumeData note, List<MeasurementData> observations) {
        OffsetDateTime conducted = note != null ? note.getServiceStartTime() : null;
        for (MeasurementData observation : observations) {
            if (conducted == null || (observation.getServiceStartTime() != null && conducted.isAfter(observation.getServiceStartTime()))) {
                conducted = observation.getServiceStartTime();
            }
        }
        return conducted;
    }

    /**
     * For each measurement group, measurements are bucketed by observation type, and one list is
     * kept per type. Types are then visited in ObservationType declaration order, so the result
     * follows that order within each group.
     */
    private List<Observation> getObservationsForActivity(AggregatedGCPData gcpData, String activityId) {
        List<Observation> observations = new ArrayList<>();
        for (MeasurementData measurementData : gcpData.getObservationsForActivity(activityId)) {
            MapWrapper<ObservationType, Measurement> observationTypeToMeasurementMap =
                    new MapWrapper<>();
            measurementData.getMeasurements().forEach(measurement -> observationTypeToMeasurementMap.put(
                    MeasurementDataMapper.toObservationType(measurement), measurement));
            for (ObservationType observationType : ObservationType.values()) {
                List<Measurement> measurementList = observationTypeToMeasurementMap.get(observationType);
                if (measurementList != null && !measurementList.isEmpty()) {
                    // A null id is appended after the fetus ids. This makes one more mapping
                    // attempt with no fetus, and that observation is matched only against existing
                    // ones whose fetus is also null.
                    List<String> motherIdAndFetusId = new ArrayList<>(measurementData.getFetusIds());
                    motherIdAndFetusId.add(null);
                    for (String id : motherIdAndFetusId) {
                        Observation observation = MeasurementDataMapper.mapToObservation(activityId, observationType, measurementData, measurementList, id);
                        // The mapper can return null for a type and id pair, and such pairs add
                        // nothing.
                        if (observation != null) {
                            Optional<Observation> exists = observations.stream()
                                    .filter(existing -> existing.getType().equals(observation.getType()))
                                    .filter(existing -> Objects.equals(existing.getFetus(), id))
                                    .findFirst();
                            // An earlier measurement of the same type and fetus is replaced by a
                            // newer one. When the existing one is not older, the new one is
                            // dropped.
                            if (exists.isPresent() && exists.get().getDateOfMeasurement().isBefore(observation.getDateOfMeasurement())) {
                                // Removing here and adding below puts the replacement at the end
                                // of the list rather than in the old entry's position.
                                observations.remove(exists.get());
                            } else if (exists.isPresent()) {
                                continue;
                            }
                            observations.add(observation);
                        }
                    }
                }
            }
        }
        return observations;
    }

    /**
     * Collapses the four terminal request statuses into FINISHED, which loses which one it was.
     * GCPJSON2CDAMapper recovers it from the stored document when saving. A null status or any
     * constant not listed maps to null.
     */
    public static Activity.StatusEnum mapActivityStatus(GCPData.RequestStatus status) {
        if (status == null) {
            return null;
        }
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
                return null;
        }
    }

    /**
     * Builds a PARTIAL placeholder with the same id and version as createNew, process id
     * "404EpisodeOfCare", and no title, organization or activities. The patient is copied only
     * when gcpData is not null.
     */
    public CarePlan createBlocked(AggregatedGCPData gcpData) {
        CarePlan carePlan = new CarePlan();
        carePlan.setId("404DocumentId");
        carePlan.setVersion(new BigDecimal(-1));
        carePlan.setDocumentStatus(CarePlan.DocumentStatusEnum.PARTIAL);
        if (gcpData != null) {
            carePlan.setPatient(gcpData.getRecordTarget());
        }
        carePlan.setProcessId("404EpisodeOfCare");
        return carePlan;
    }

    /**
     * Returns an organization only when the performer, its name and its SOR code are all present;
     * otherwise it returns null.
     */
    public static HealthCareOrganization translate(GMData.Performer performer) {
        if (performer != null
                && performer.getOrgName() != null && performer.getSorCode() != null) {
            return new HealthCareOrganization().name(
                    performer.getOrgName()
            ).sorId(
                    performer.getSorCode()
            );
        }
        return null;
    }
}
