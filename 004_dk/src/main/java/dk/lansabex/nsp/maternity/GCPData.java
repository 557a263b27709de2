/*
 * Holds a care plan read by GCPParser, on top of the GMData fields. It carries header values, the
 * plan's description and pregnancy course id, and one Activity per planned activity. Fields are
 * package-private and filled by the parser; the getters hand out the stored values. activities and
 * goals are final lists that stay empty rather than null. Period and Activity hold optional
 * values, so any of their fields may be null when the document lacks it.
 */
package dk.lansabex.nsp.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Code;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Goal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed care plan (GCP) document.
 */
public class GCPData extends GMData {
    /**
     * The extension of the document id, not its root.
     */
    String documentId;
    /**
     * The document version as an int, or null when the document carries none.
     */
    Integer versionNumber;
    String recordTarget;
    String title;
    String description;
    String pregnancyCourseId;
    final List<Activity> activities = new ArrayList<>();

    public String getDocumentId() {
        return documentId;
    }

    public Integer getVersionNumber() {
        return versionNumber;
    }

    /**
     * The CPR number of the patient.
     */
    public String getRecordTarget() {
        return recordTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPregnancyCourseId() {
        return pregnancyCourseId;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * Status of an activity, read from its lower-cased status code.
     */
    public enum RequestStatus {
        New, Active, Cancelled, Completed, Aborted, Obsolete, Nullified;

        /**
         * Matching is case-insensitive, so "active" gives Active; null or an unknown code gives
         * null.
         */
        static RequestStatus fromCode(String code) {
            for (RequestStatus status : values()) {
                if (status.name().equalsIgnoreCase(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Either bound may be null when the effective time lacks it. Both are instants read from HL7
     * timestamps.
     */
    public static class Period {
        private final Instant from;
        private final Instant to;

        Period(Instant from, Instant to) {
            this.from = from;
            this.to = to;
        }

        public Instant getFrom() {
            return from;
        }

        public Instant getTo() {
            return to;
        }
    }

    public static class Activity {
        /**
         * The root of the encounter's first id.
         */
        String id;
        String title;
        String description;
        String reference;
        CarePlanActivityKind kind;
        /**
         * Scheduling kept as free text, separate from scheduledPeriod.
         */
        String scheduledString;
        final List<Goal> goals = new ArrayList<>();
        Code code;
        RequestStatus status;
        Period scheduledPeriod;
        /**
         * The performer comes from the encounter's first performer, and the location from its last
         * participant with type code LOC.
         */
        GMData.Performer performer;
        GMData.Location location;
        String authorName;
        String authorSor;
        /**
         * The time of the encounter's first author.
         */
        Instant created;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getReference() {
            return reference;
        }

        public CarePlanActivityKind getKind() {
            return kind;
        }

        public String getScheduledString() {
            return scheduledString;
        }

        public List<Goal> getGoals() {
            return goals;
        }

        public Code getCode() {
            return code;
        }

        public RequestStatus getStatus() {
            return status;
        }

        public Period getScheduledPeriod() {
            return scheduledPeriod;
        }

        public GMData.Performer getPerformer() {
            return performer;
        }

        public GMData.Location getLocation() {
            return location;
        }

        public String getAuthorName() {
            return authorName;
        }

        public String getAuthorSor() {
            return authorSor;
        }

        public Instant getCreated() {
            return created;
        }
    }
}
