/*
 * Mutable holder for one planned care-plan activity. Each setter stores its value and returns this
 * instance, so calls chain, e.g. new CarePlanActivity().setActivityID("a1").setTitle("Scan")
 * yields one object with both set. Nothing is validated or defaulted, so any field never set reads
 * back as null.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gcp;

import dk.lansabex.nsp.cdagenerator.maternity.Location;
import dk.lansabex.nsp.cdagenerator.maternity.Performer;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * One planned activity of a care plan, with fluent setters.
 */
public class CarePlanActivity {
    private String activityID;
    private Location activityLocation;
    private Performer activityPerformer;
    /**
     * The organisation that authors this activity, with the SOR id used by IIGenerator.
     */
    private ServiceActor author;
    private Code code;
    private OffsetDateTime created;
    private String description;
    /**
     * The list itself is stored and returned, not copied, so later changes to it by a caller are
     * seen through getGoal.
     */
    private List<Goal> goal;
    private CarePlanActivityKind kind;
    private String reference;
    /**
     * The start and end offsets and the free-text schedule are separate fields; nothing here makes
     * them exclusive or checks that the start comes before the end.
     */
    private OffsetDateTime scheduledStart;
    private OffsetDateTime scheduledEnd;
    private String scheduledString;
    /**
     * RequestStatus.getFromCode returns null for an unknown code, so a status parsed from text can
     * arrive here as null.
     */
    private RequestStatus status;
    private String title;

    public String getActivityID() {
        return activityID;
    }

    /**
     * Returns the same instance, as every setter here does, so chained calls all change one
     * object.
     */
    public CarePlanActivity setActivityID(String activityID) {
        this.activityID = activityID;
        return this;
    }

    public Location getActivityLocation() {
        return activityLocation;
    }

    public CarePlanActivity setActivityLocation(Location activityLocation) {
        this.activityLocation = activityLocation;
        return this;
    }

    public Performer getActivityPerformer() {
        return activityPerformer;
    }

    public CarePlanActivity setActivityPerformer(Performer activityPerformer) {
        this.activityPerformer = activityPerformer;
        return this;
    }

    public ServiceActor getAuthor() {
        return author;
    }

    public CarePlanActivity setAuthor(ServiceActor author) {
        this.author = author;
        return this;
    }

    public Code getCode() {
        return code;
    }

    public CarePlanActivity setCode(Code code) {
        this.code = code;
        return this;
    }

    public OffsetDateTime getCreated() {
        return created;
    }

    public CarePlanActivity setCreated(OffsetDateTime created) {
        this.created = created;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public CarePlanActivity setDescription(String description) {
        this.description = description;
        return this;
    }

    public List<Goal> getGoal() {
        return goal;
    }

    /**
     * Passing null clears the goals; getGoal then returns null, not an empty list.
     */
    public CarePlanActivity setGoal(List<Goal> goal) {
        this.goal = goal;
        return this;
    }

    public CarePlanActivityKind getKind() {
        return kind;
    }

    public CarePlanActivity setKind(CarePlanActivityKind kind) {
        this.kind = kind;
        return this;
    }

    public String getReference() {
        return reference;
    }

    public CarePlanActivity setReference(String reference) {
        this.reference = reference;
        return this;
    }

    public OffsetDateTime getScheduledStart() {
        return scheduledStart;
    }

    public CarePlanActivity setScheduledStart(OffsetDateTime scheduledStart) {
        this.scheduledStart = scheduledStart;
        return this;
    }

    public OffsetDateTime getScheduledEnd() {
        return scheduledEnd;
    }

    public CarePlanActivity setScheduledEnd(OffsetDateTime scheduledEnd) {
        this.scheduledEnd = scheduledEnd;
        return this;
    }

    public String getScheduledString() {
        return scheduledString;
    }

    public CarePlanActivity setScheduledString(String scheduledString) {
        this.scheduledString = scheduledString;
        return this;
    }

    public RequestStatus getStatus() {
        return status;
    }

    public CarePlanActivity setStatus(RequestStatus status) {
        this.status = status;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CarePlanActivity setTitle(String title) {
        this.title = title;
        return this;
    }
}
