/*
 * Writes an edited JSON care plan back into its existing clinical document. map parses the stored
 * DOM into a JAXB ClinicalDocument and reads its current activities. It then updates the title and
 * plan section, rebuilds the activities section from the JSON activities and serializes the result
 * back to a DOM element. Activities whose id matches a stored one keep stored-only data; the
 * others are created fresh with the caller as author. Statuses are translated back, consulting the
 * stored status where the JSON status is ambiguous.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivity;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.CarePlanActivityKind;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Code;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.GCPClinicalDocumentMapper;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.Goal;
import dk.lansabex.nsp.cdagenerator.maternity.gcp.RequestStatus;
import dk.lansabex.nsp.maternity.CDADocumentParser;
import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.GCPParser;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.facade.common.Constants;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.ST;
import org.w3c.dom.Element;

public class GCPJSON2CDAMapper {

    public static Element map(Element existingDocument, CarePlan carePlanToSave, ServiceActor author) throws JAXBException {
        ObjectFactory objectFactory = new ObjectFactory();
        GCPClinicalDocumentMapper mapper = new GCPClinicalDocumentMapper();

        // The stored document is parsed once and then edited in place; gcpData is read from it
        // before any edit, so it reflects the stored activities.
        ClinicalDocument existingCDA = CDADocumentParser.parseCDADocumentFromDOM(existingDocument);

        GCPData gcpData = new GCPParser().parseMaternityDataCarePlan(existingCDA);

        // A null or empty title removes the title element rather than writing an empty one.
        if (isFilledIn(carePlanToSave.getTitle())) {
            ST st = objectFactory.createST();
            st.getContent().add(carePlanToSave.getTitle());
            existingCDA.setTitle(st);
        } else {
            //Delete the title
            existingCDA.setTitle(null);
        }

        //Make sure that description and processID component is updated in CDA
        if (isFilledIn(carePlanToSave.getDescription())) {
            // With a null or empty description, the stored plan section, including its process id,
            // stays unchanged. Only the first section whose template id root equals the constant
            // is replaced, and if none matches, nothing is added.
            List<POCDMT000040Component3> components = existingCDA.getComponent().getStructuredBody().getComponents();
            for (int i = 0; i < components.size(); i++) {
                POCDMT000040Component3 pocdmt000040Component3 = components.get(i);

                boolean match = pocdmt000040Component3.getSection().getTemplateIds().stream()
                        .anyMatch(ii -> ii.getRoot().equals("1.2.208.184.17.10.300"));
                if (match) {

                    components.set(i, mapper.createPlanComponent(carePlanToSave.getDescription(), carePlanToSave.getProcessId()));

                    break;
                }
            }
        }

        // Indexes stored activities by id to tell edited activities from new ones;
        // Collectors.toMap throws IllegalStateException if two stored activities share an id.
        Map<String, GCPData.Activity> id2ExistingActivity = gcpData
                .getActivities()
                .stream()
                .collect(Collectors.toMap(GCPData.Activity::getId, activity -> activity));

        // JSON activities are mapped in order, each either merged with its stored counterpart or
        // created anew.
        List<CarePlanActivity> carePlanActivitiesToSave = carePlanToSave.getActivities()
                .stream()
                .map(activity -> mapActivity(id2ExistingActivity, activity, author))
                .collect(Collectors.toList());


        // The activities section is replaced wholesale, so a stored activity absent from the JSON
        // list is no longer in the saved document. As with the plan section, only the first
        // matching section is replaced, and nothing is added when none matches.
        POCDMT000040Component3 activitiesComponentToSave = mapper.createActivitiesComponent(carePlanActivitiesToSave);

        List<POCDMT000040Component3> components = existingCDA.getComponent().getStructuredBody().getComponents();
        for (int i = 0; i < components.size(); i++) {
            POCDMT000040Component3 component = components.get(i);
            if (component.getSection().getTemplateIds().stream()
                    .anyMatch(ii -> ii.getRoot().equals("1.2.208.184.15.1.10.20.3"))) {

                components.set(i, activitiesComponentToSave);
                break;
            }
        }

        // Serializes the edited document into a new DOM tree through DataMapperHelper.getElement.
        Element element = DataMapperHelper.getElement(existingCDA);

        return element;
    }

    /**
     * A JSON activity whose id is not found among the stored activities is treated as new.
     */
    private static CarePlanActivity mapActivity(Map<String, GCPData.Activity> id2ExistingActivity,
                                                Activity activity,
                                                ServiceActor author) {

        GCPData.Activity existingActivity = id2ExistingActivity.get(activity.getId());

        if (existingActivity == null) {
            //This is a new activity, thus we can simply create it
            return GCPJSON2CDAMapper.createNewActivity(activity, author);
        }

        //This is an existing activity. We need to make sure that we don't lose information that is not stored in the JSON

        return createFromExistingActivity(activity, existingActivity);
    }

    /**
     * Code fields are copied one by one, each null when the JSON activity has no code, so a Code
     * object is always set. A stored activity without a creation time gets the current time in
     * Constants.ZONE_ID.
     */
    private static CarePlanActivity createFromExistingActivity(Activity activity, GCPData.Activity existingActivity) {

        //Author, created and goals are taken from the existing activity; the remaining properties come from the JSON

        return new CarePlanActivity()
                .setActivityID(activity.getId())
                .setAuthor(new ServiceActor(existingActivity.getAuthorSor(), existingActivity.getAuthorName()))
                .setCode(new Code()
                        .setCoding(activity.getCode() == null ? null : activity.getCode().getCode())
                        .setSystem(activity.getCode() == null ? null : activity.getCode().getCodeSystem())
                        .setDisplay(activity.getCode() == null ? null : activity.getCode().getDisplay())
                )
                .setCreated( OffsetDateTime.ofInstant(existingActivity.getCreated() != null ? existingActivity.getCreated() : Instant.now(), Constants.ZONE_ID))
                .setDescription(activity.getDescription())
                .setGoal(existingActivity.getGoals().stream()
                        .map(code -> {
                            return new Goal()
                                    .setCode(code.getCode())
                                    .setSystem(code.getSystem())
                                    .setDisplay(code.getDisplay())
                                    .setText(code.getText());
                        })
                        .collect(Collectors.toList())
                )
                .setKind(CarePlanActivityKind.fromCode(activity.getKind()))
                .setReference(activity.getReference())
                .setScheduledStart(activity.getPlannedTime() != null && activity.getPlannedTime().getFrom() != null ? activity.getPlannedTime().getFrom() : null)
                .setScheduledEnd(activity.getPlannedTime() != null && activity.getPlannedTime().getTo() != null ? activity.getPlannedTime().getTo() : null)
                .setStatus(mapActivityStatus(activity.getStatus(), existingActivity.getStatus()))
                .setTitle(activity.getTitle());
    }

    /**
     * Reverses GCPDataMapper.mapActivityStatus. JSON FINISHED with stored Aborted stays Aborted,
     * and JSON FINISHED with stored Active becomes Completed. JSON PLANNED becomes Active whatever
     * was stored. A null JSON status throws NullPointerException from the switch.
     */
    static RequestStatus mapActivityStatus(Activity.StatusEnum status, GCPData.RequestStatus existingActivityStatus) {
        switch (status) {
            case EXPECTED:
                return RequestStatus.New;
            case PLANNED:
                return RequestStatus.Active;
            case FINISHED:
                //OBS: There's a little complication here. The status FINISHED maps to several internal statuses:
                //  * OBSOLETE, COMPLETED, ABORTED and NULLIFIED
                //Thus, we cannot simply always map this to COMPLETE. Therefore, we need to check if the existing internal status is equivalent with finished.
                //  Only if it is not equivalent can we map it as completed, otherwise we have to keep the existing status (not update it)
                if (isEquivalentToFinished(existingActivityStatus)) {
                    // The stored status is carried over by looking up the RequestStatus with the
                    // same constant name.
                    return RequestStatus.getFromCode(existingActivityStatus.name());
                } else {
                    return RequestStatus.Completed;
                }
            case CANCELLED:
                return RequestStatus.Cancelled;

            default:
                //Defensive programming
                throw new IllegalArgumentException("Unknown status " + status);
        }
    }

    /**
     * True exactly for the four closed statuses that GCPDataMapper shows as FINISHED; a null
     * status throws NullPointerException from the switch.
     */
    private static boolean isEquivalentToFinished(GCPData.RequestStatus existingActivityStatus) {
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
                //defensive programming
                return false;

        }
    }

    /**
     * Builds a stored activity from the JSON activity alone. The caller becomes author, the
     * creation time is now, and goals are left unset. The status is always Active, whatever status
     * the JSON carries.
     */
    public static CarePlanActivity createNewActivity(Activity activity, ServiceActor author) {
        return new CarePlanActivity()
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
                .setScheduledStart(activity.getPlannedTime() == null ? null : activity.getPlannedTime().getFrom())
                .setScheduledEnd(activity.getPlannedTime() == null ? null : activity.getPlannedTime().getTo())
                .setStatus(RequestStatus.Active)
                .setTitle(activity.getTitle());
    }

    /**
     * Treats null and the empty string alike; whitespace-only text counts as filled in.
     */
    private static boolean isFilledIn(String s) {
        return s != null && !s.isEmpty();
    }
}
