/*
 * Reads a care plan ClinicalDocument into GCPData. The header gives the id, version, title,
 * patient id and the first author's value from GMParser.getAuthorSor. The plan section gives the
 * description and pregnancy course id, and each organizer entry of the activity section becomes
 * one Activity. Inside an organizer, observation components are matched by template id to fill
 * title, description, reference, kind, scheduling text and goals. Encounter components fill id,
 * code, status, period, performer, location and author. Timestamps go through CDAUtils.readDate
 * and become Instants.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Code;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Goal;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAObservationTemplateID;
import dk.lansabex.nsp.maternity.observationreader.CDAComponent;
import dk.lansabex.nsp.maternity.observationreader.CDADocument;
import dk.lansabex.nsp.maternity.observationreader.CDAObservation;

import java.time.OffsetDateTime;

import org.hl7.v3.ANY;
import org.hl7.v3.CD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.IVLTS;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Encounter;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040Organizer;
import org.hl7.v3.POCDMT000040Participant2;
import org.hl7.v3.POCDMT000040ParticipantRole;
import org.hl7.v3.ST;

/**
 * Reads a care plan (GCP) document: header, plan section and planned activities.
 */
public class GCPParser {

    /**
     * This is an instance method, so callers need a GCPParser object; the parser keeps no state
     * between calls.
     */
    public GCPData parseMaternityDataCarePlan(ClinicalDocument document) {
        GCPData data = new GCPData();
        data.documentId = document.getId() != null ? document.getId().getExtension() : null;
        data.versionNumber = document.getVersionNumber() != null && document.getVersionNumber().getValue() != null
                ? document.getVersionNumber().getValue().intValue() : null;
        data.title = document.getTitle() != null ? CDAUtils.text(document.getTitle().getContent()) : null;
        data.recordTarget = GSRParser.patientId(document);
        data.authorSor = document.getAuthors().isEmpty() ? null : GMParser.getAuthorSor(document.getAuthors().get(0));

        CDADocument reader = new CDADocument(document);
        // A missing plan section leaves the description and pregnancy course id null, and a
        // missing activity section leaves the list empty.
        CDAComponent plan = reader.getComponent(CDAComponentTemplateID.DKMaternityPlanSection);
        if (plan != null) {
            data.description = stringValue(plan, CDAObservationTemplateID.DKMaternityPlanDescriptionObservation);
            data.pregnancyCourseId = stringValue(plan, CDAObservationTemplateID.DKMaternityPlanPregnancyCourseObservation);
        }

        CDAComponent activities = reader.getComponent(CDAComponentTemplateID.DKMaternityPlanActivity);
        if (activities != null) {
            for (POCDMT000040Entry entry : activities.getSection().getEntries()) {
                // Entries that are not organizers are skipped, and organizers are added in entry
                // order.
                if (entry.getOrganizer() != null) {
                    data.activities.add(readActivity(entry.getOrganizer()));
                }
            }
        }
        return data;
    }

    private static String stringValue(CDAComponent section, CDAObservationTemplateID templateId) {
        CDAComponent observation = section.getComponent(templateId);
        // Null when the section has no component with this template id.
        return observation != null ? observation.getStringValue() : null;
    }

    private GCPData.Activity readActivity(POCDMT000040Organizer organizer) {
        GCPData.Activity activity = new GCPData.Activity();
        for (POCDMT000040Component4 component : organizer.getComponents()) {
            if (component.getObservation() != null) {
                readActivityObservation(activity, component.getObservation());
            }
            // A component may hold both an observation and an encounter, and both are read. With
            // several encounters, the later one overwrites the id and any other field it finds.
            if (component.getEncounter() != null) {
                readEncounter(activity, component.getEncounter());
            }
        }
        return activity;
    }

    private void readActivityObservation(GCPData.Activity activity, POCDMT000040Observation observation) {
        CDAObservation obs = new CDAObservation(observation);
        // The checks run in this order and the first matching template wins, so one observation
        // fills at most one field.
        if (obs.matches(CDAObservationTemplateID.DKMaternityPlanActivityTitleObservation)) {
            activity.title = obs.getStringValue();
        } else if (obs.matches(CDAObservationTemplateID.DKMaternityPlanActivityDescriptionObservation)) {
            activity.description = obs.getStringValue();
        } else if (obs.matches(CDAObservationTemplateID.DKMaternityPlanActivityReferenceObservation)) {
            activity.reference = obs.getStringValue();
        } else if (obs.matches(CDAObservationTemplateID.DKMaternityPlanActivityKindObservation)) {
            // Unknown or missing kind codes give null, since fromCode does not throw.
            activity.kind = CarePlanActivityKind.fromCode(obs.getStringValue());
        } else if (obs.matches(CDAObservationTemplateID.DKMaternityPlanActivityScheduledStringObservation)) {
            activity.scheduledString = obs.getStringValue();
        } else if (obs.matches(CDAObservationTemplateID.DKMaternityPlanGoalObservation)) {
            Goal goal = new Goal();
            // A text value sets the goal text, and a coded value sets its code, system and display
            // through the chained setters; other value types are ignored.
            for (ANY value : observation.getValues()) {
                if (value instanceof ST) {
                    goal.setText(CDAUtils.text(((ST) value).getContent()));
                } else if (value instanceof CD) {
                    CD cd = (CD) value;
                    goal.setCode(cd.getCode()).setSystem(cd.getCodeSystem()).setDisplay(cd.getDisplayName());
                }
            }
            // A goal is added even when it has no text or code value.
            activity.goals.add(goal);
        }
    }

    private void readEncounter(GCPData.Activity activity, POCDMT000040Encounter encounter) {
        // Takes the root of the first id, or null when there are no ids.
        activity.id = encounter.getIds().isEmpty() ? null : encounter.getIds().get(0).getRoot();
        CD code = encounter.getCode();
        // A code element without a code value leaves the activity code unset.
        if (code != null && code.getCode() != null) {
            activity.code = new Code().setCoding(code.getCode()).setSystem(code.getCodeSystem()).setDisplay(code.getDisplayName());
        }
        if (encounter.getStatusCode() != null) {
            activity.status = GCPData.RequestStatus.fromCode(encounter.getStatusCode().getCode());
        }
        IVLTS time = encounter.getEffectiveTime();
        if (time != null) {
            // Each bound converts separately; e.g. low 20240301 gives 2024-02-29T23:00:00Z, which
            // is midnight in Copenhagen at +01:00, and a missing high gives a null end.
            activity.scheduledPeriod = new GCPData.Period(
                    instant(time.getLow() != null ? time.getLow().getValue() : null),
                    instant(time.getHigh() != null ? time.getHigh().getValue() : null));
        }
        if (!encounter.getPerformers().isEmpty()) {
            activity.performer = GMParser.readPerformer(encounter.getPerformers().get(0));
        }
        for (POCDMT000040Participant2 participant : encounter.getParticipants()) {
            POCDMT000040ParticipantRole role = participant.getParticipantRole();
            // Only participants that have a role and type code LOC count, and a later one replaces
            // the location from an earlier one.
            if (role != null && participant.getTypeCodes().contains("LOC")) {
                String name = role.getPlayingEntity() == null || role.getPlayingEntity().getNames().isEmpty() ? null
                        : CDAUtils.readNameAsString(role.getPlayingEntity().getNames().get(0));
                activity.location = new GMData.Location(name,
                        role.getAddrs().stream().map(CDAUtils::readAddress).findFirst().orElse(null));
            }
        }
        if (!encounter.getAuthors().isEmpty()) {
            var author = encounter.getAuthors().get(0);
            activity.authorSor = GMParser.getAuthorSor(author);
            // The author name is the name of the represented organisation, not of a person.
            activity.authorName = author.getAssignedAuthor() != null
                    ? CDAUtils.getOrganizationName(author.getAssignedAuthor().getRepresentedOrganization()) : null;
            activity.created = author.getTime() != null ? instant(author.getTime().getValue()) : null;
        }
    }

    /**
     * Null or blank input gives null; otherwise readDate's rules apply, so a time without an
     * offset is read as Copenhagen time.
     */
    private static java.time.Instant instant(String value) {
        OffsetDateTime time = CDAUtils.readDate(value);
        return time != null ? time.toInstant() : null;
    }
}
