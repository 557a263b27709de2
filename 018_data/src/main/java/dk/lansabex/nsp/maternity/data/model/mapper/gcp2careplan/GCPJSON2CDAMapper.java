/*
 * Writes an edited CarePlan back into an existing CDA document and returns the result as a DOM
 * element. map parses the stored element twice, once as a ClinicalDocument to be modified and once
 * as GCPData to read the existing activities. It then replaces the title and the description
 * section and rebuilds the planned-activities section from the plan's activities. Activities whose
 * id is already in the document keep their stored author, creation time and goals, and others are
 * new and carry the given author. Statuses are mapped back to request statuses, and a FINISHED
 * status keeps the document's own terminal status where it has one.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.gcp2careplan;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivity;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Code;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Goal;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.facade.common.Constants;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.ST;
import org.w3c.dom.Element;

public class GCPJSON2CDAMapper {

    /**
     * The planned-activities section is rebuilt only from carePlanToSave's activities, so an
     * activity in the document but absent from the plan is not in the saved section.
     */
    public static Element map(Element existingDocument, CarePlan carePlanToSave, ServiceActor author) throws JAXBException {

        ObjectFactory objectFactory = new ObjectFactory();

        GCPClinicalDocumentMapper mapper = new GCPClinicalDocumentMapper();

        ClinicalDocument existingCDA = CDADocumentParser.parseCDADocumentFromDOM(existingDocument);

        GCPData gcpData = new GCPParser().parseMaternityDataCarePlan(existingCDA);

        // There may not be a title
        if (isFilledIn(carePlanToSave.getTitle())) {
            ST st = objectFactory.createST();
            st.getContent().add(carePlanToSave.getTitle());
            existingCDA.setTitle(st);
        } else{
            existingCDA.setTitle(null);
        }

        // The description only replaces an existing description section.
        // If there is no description section in the existingCDA then this cannot be added.
        if(isFilledIn(carePlanToSave.getDescription())){
            List<POCDMT000040Component3> components = existingCDA.getComponent().getStructuredBody().getComponents();
            for(int i = 0; i < components.size(); i++){
                POCDMT000040Component3 pocdmt000040Component3 = components.get(i);
                // Template id of the description section
                final boolean match = pocdmt000040Component3.getSection().getTemplateIds().stream()
                        .anyMatch(templateId -> templateId.getRoot().equals("1.2.208.184.17.10.300"));
                if(match){
                    components.set(i, mapper.createPlanComponent(carePlanToSave.getDescription(), carePlanToSave.getProcessId()));
                    break;
                }
            }
        }

        // Collectors.toMap throws IllegalStateException if the stored document holds two
        // activities with the same id.
        Map<String, GCPData.Activity> id2ExistingActivity = gcpData.getActivities().stream().collect(Collectors.toMap(GCPData.Activity::getId, activity -> activity));

        // Saved activities keep the order of the incoming plan, not the order in the document.
        List<CarePlanActivity> carePlanActivitiesToSave = carePlanToSave.getActivities().stream()
                .map(activity -> GCPJSON2CDAMapper.mapActivity(id2ExistingActivity, activity, author))
                .collect(Collectors.toList());

        POCDMT000040Component3 activitiesComponentToSave = mapper.createActivitiesComponent(carePlanActivitiesToSave);

        List<POCDMT000040Component3> components = existingCDA.getComponent().getStructuredBody().getComponents();
        boolean foundExistingActivitiesComponent = false;
        for(int i = 0; i < components.size(); i++){
            POCDMT000040Component3 component = components.get(i);
            // Template id of the planned activities section
            boolean activitiesComponentFound = component.getSection().getTemplateIds().stream().anyMatch(templateId -> templateId.getRoot().equals("1.2.208.184.15.1.10.20.3"));
            if(activitiesComponentFound){
                components.set(i, activitiesComponentToSave);
                foundExistingActivitiesComponent = true;
                break;
            }
        }
        // When no section carries the planned-activities template id, the new section is appended
        // at the end of the body.
        if(!foundExistingActivitiesComponent){
            existingCDA.getComponent().getStructuredBody().getComponents().add(activitiesComponentToSave);
        }

        return DataMapperHelper.getElement(existingCDA);
    }

    /**
     * An id that is not among the stored activities, including a null id, is treated as a new
     * activity authored by the caller.
     */
    private static CarePlanActivity mapActivity(Map<String, GCPData.Activity> id2ExistingActivity, Activity activity, ServiceActor author) {
        GCPData.Activity existingActivity = id2ExistingActivity.get(activity.getId());
        if (existingActivity == null) {
            return createNewActivity(activity, author);
        } else {
            return createFromExistingActivity(activity, existingActivity);
        }
    }

    /**
     * Author, created time and goals come from the stored activity, and every other field comes
     * from the edit. A Code object is always attached, with all three fields null when the edit
     * has no code. Goals are copied field by field, and a null goal list stays null.
     */
    private static CarePlanActivity createFromExistingActivity(Activity activity, GCPData.Activity existingActivity) {
        return new CarePlanActivity()
                .setActivityID(activity.getId())
                .setAuthor(new ServiceActor(existingActivity.getAuthorSor(), existingActivity.getAuthorName()))
                .setCode(new Code()
                        .setCoding(activity.getCode() == null ? null : activity.getCode().getCode())
                        .setSystem(activity.getCode() == null ? null : activity.getCode().getCodeSystem())
                        .setDisplay(activity.getCode() == null ? null : activity.getCode().getDisplay())
                 )
                .setCreated(existingActivity.getCreated() != null ? OffsetDateTime.ofInstant(existingActivity.getCreated(), Constants.ZONE_ID) : null)
                .setDescription(activity.getDescription())
                .setGoal(
                        existingActivity.getGoals() != null ? existingActivity.getGoals().stream()
                            .map(code -> new Goal()
                                .setCode(code.getCode())
                                .setSystem(code.getSystem())
                                .setDisplay(code.getDisplay())
                                .setText(code.getText())
                            ).collect(Collectors.toList())
                                    : null
                )
                .setKind(CarePlanActivityKind.fromCode(activity.getKind()))
                .setReference(activity.getReference())
                .setScheduledString(activity.getScheduledString())
                .setScheduledStart(activity.getPlannedTime() != null && activity.getPlannedTime().getFrom() != null ? activity.getPlannedTime().getFrom() : null)
                .setScheduledEnd(activity.getPlannedTime() != null && activity.getPlannedTime().getTo() != null ? activity.getPlannedTime().getTo() : null)
                .setStatus(mapActivityStatus(activity.getStatus(), existingActivity.getStatus()))
                .setTitle(activity.getTitle());
    }

    /**
     * Example: editing to FINISHED an activity stored as Aborted writes Aborted back, while one
     * stored as Active becomes Completed. Unlike the reverse mapping in GCPDataMapper, an unknown
     * status throws IllegalArgumentException instead of returning null.
     */
    public static RequestStatus mapActivityStatus(Activity.StatusEnum status, GCPData.RequestStatus existingActivityStatus) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case EXPECTED:
                return RequestStatus.New;
            case PLANNED:
                return RequestStatus.Active;
            case FINISHED:
                if(isEquivalentToFinished(existingActivityStatus)){
                    // This relies on RequestStatus.getFromCode accepting the GCPData constant's
                    // name as a code.
                    return RequestStatus.getFromCode(existingActivityStatus.name());
                }
                return RequestStatus.Completed;
            case CANCELLED:
                return RequestStatus.Cancelled;
            default:
                throw new IllegalArgumentException("Unknown status "+status);
        }
    }

    /**
     * True only for Completed, Aborted, Obsolete and Nullified, the same four that
     * GCPDataMapper.mapActivityStatus turns into FINISHED. This lets those statuses survive a load
     * and save round trip.
     */
    private static boolean isEquivalentToFinished(GCPData.RequestStatus existingActivityStatus){
        if (existingActivityStatus == null) {
            return false;
        }
        switch (existingActivityStatus) {
            case New:
            case Active:
            case Cancelled:
                return false;
            case Completed:
            case Aborted:
            case Obsolete:
            case Nullified:
                return true;
            default:
                return false;
        }
    }

    /**
     * New activities keep their id or get a fresh one, and their created time comes from OffsetDateTime.now() in
     * the system default zone, not Constants.ZONE_ID.
     */
    public static CarePlanActivity createNewActivity(Activity activity, ServiceActor author) {
        // Passing New as the existing status means a FINISHED new activity is always written as
        // Completed. No goals are set for a new activity.
        return new CarePlanActivity()
                    .setActivityID(activity.getId() != null ? activity.getId() : UUID.randomUUID().toString())
                    .setAuthor(author)
                    .setCode(new Code()
                        .setCoding(activity.getCode() == null ? null : activity.getCode().getCode())
                        .setSystem(activity.getCode() == null ? null : activity.getCode().getCodeSystem())
                        .setDisplay(activity.getCode() == null ? null : activity.getCode().getDisplay())
                    )
                    .setCreated(OffsetDateTime.now())
                    .setDescription(activity.getDescription())
                    .setKind(CarePlanActivityKind.fromCode(activity.getKind()))
                    .setReference(activity.getReference())
                    .setScheduledString(activity.getScheduledString())
                    .setScheduledStart(activity.getPlannedTime() == null ? null : activity.getPlannedTime().getFrom())
                    .setScheduledEnd(activity.getPlannedTime() == null ? null : activity.getPlannedTime().getTo())
                    .setStatus(GCPJSON2CDAMapper.mapActivityStatus(activity.getStatus(), GCPData.RequestStatus.New))
                    .setTitle(activity.getTitle());
    }

    /**
     * A whitespace-only string counts as filled in.
     */
    private static boolean isFilledIn(String value){
        return value != null && !value.isEmpty();
    }

}
