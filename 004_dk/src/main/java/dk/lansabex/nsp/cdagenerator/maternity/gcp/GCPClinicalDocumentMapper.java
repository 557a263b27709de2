/*
 * Builds an HL7 CDA ClinicalDocument for a maternity care plan from plain inputs.
 * ClinicalDocumentGenerator supplies headers, codes, texts and sections, and the JAXB
 * ObjectFactory supplies the remaining CDA nodes. createDocumentWithMandatoryParts fills the
 * header, then builds one structured body: a plan section always comes first, and a goals section
 * and an activities section follow only when their lists are non-empty. Each activity becomes an
 * entry holding an organizer of text and code observations, goal observations and a final
 * encounter for the planned procedure. addActivitiesToDocument reuses that entry builder to append
 * activities to a document that already exists, finding the activities section by its template id.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gcp;

import dk.lansabex.nsp.cdagenerator.maternity.Address;
import dk.lansabex.nsp.cdagenerator.maternity.Name;
import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.common.ClinicalDocumentGenerator;
import dk.lansabex.nsp.cdagenerator.maternity.common.NullFlavor;
import dk.lansabex.nsp.cdagenerator.maternity.common.RequestStatus;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.hl7.v3.ANY;
import org.hl7.v3.ActRelationshipHasComponent;
import org.hl7.v3.CD;
import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.POCDMT000040Component2;
import org.hl7.v3.POCDMT000040Component3;
import org.hl7.v3.POCDMT000040Component4;
import org.hl7.v3.POCDMT000040Encounter;
import org.hl7.v3.POCDMT000040Entry;
import org.hl7.v3.POCDMT000040Observation;
import org.hl7.v3.POCDMT000040StructuredBody;
import org.hl7.v3.ST;
import org.hl7.v3.StatusCode;
import org.hl7.v3.XActClassDocumentEntryOrganizer;
import org.hl7.v3.XActMoodDocumentObservation;
import org.hl7.v3.XActRelationshipEntry;
import org.hl7.v3.XDocumentEncounterMood;

/**
 * The fields are set once at construction and no method here reassigns them, so one instance can
 * build several documents.
 */
public class GCPClinicalDocumentMapper {
    private static final String DATE_TIME_FORMAT = "yyyyMMddHHmmssZ";
    private static final String DATE_FORMAT = "yyyyMMdd";
    /**
     * The same zone converts the created Instant below and is given to the generator, so local
     * times here and in the generator agree.
     */
    private static final ZoneId ZONE_ID = ZoneId.of("Europe/Copenhagen");

    /**
     * One factory is shared with the generator, so all nodes come from the same JAXB factory.
     */
    private final ObjectFactory objectFactory = new ObjectFactory();
    private final ClinicalDocumentGenerator common = new ClinicalDocumentGenerator(objectFactory,
            DATE_TIME_FORMAT,
            DATE_FORMAT,
            ZONE_ID);

    /**
     * Creates a new CarePlan ClinicalDocument and adds the provided required document parts
     *
     * @param documentId           The document ID
     * @param versionNumber        The document version number
     * @param createdDateTime      Document created date and time
     * @param requestStatus        Document creation status
     * @param pregnancyCourseId    The ID of the pregnancy course that the CarePlan is associated with
     * @param documentTitle        The document title
     * @param episodeOfCareLabel   The episode of care label
     * @param carePlanDescription  Description of the CarePlan being sent
     * @param author               The author of the CarePlan
     * @param mother               The identifier of the person the CarePlan is for
     * @param motherName           The name of the person the CarePlan is for
     * @param motherAddress        The address of the person the CarePlan is for
     * @param goals                The list of goals
     * @param activities           The list of activities
     * @return ClinicalDocument - The populated document
     */
    public ClinicalDocument createDocumentWithMandatoryParts(String documentId,
                                                             int versionNumber,
                                                             Instant createdDateTime,
                                                             RequestStatus requestStatus,
                                                             String pregnancyCourseId,
                                                             String documentTitle,
                                                             String episodeOfCareLabel,
                                                             String carePlanDescription,
                                                             ServiceActor author,
                                                             String mother,
                                                             Name motherName,
                                                             Address motherAddress,
                                                             List<Goal> goals,
                                                             List<CarePlanActivity> activities) {
        // The Instant is converted once to Copenhagen wall-clock time and reused for the document,
        // author and profile time so they agree. A null createdDateTime throws
        // NullPointerException here, before anything is built.
        LocalDateTime created = LocalDateTime.ofInstant(createdDateTime, ZONE_ID);

        ClinicalDocument doc = common.createDocument(documentId, documentTitle, created, requestStatus, versionNumber);
        // The document type is coded as 81215-6 in the LOINC code system, with display Care plan.
        doc.setCode(common.createCode("81215-6", "2.16.840.1.113883.6.1", "Care plan"));
        doc.getTemplateIds().addAll(common.createIIs("1.2.208.184.15.1"));
        // The mother is the record target; her identifier, name and address are passed through
        // from the caller.
        doc.getRecordTargets().add(common.createRecordTarget(mother, motherName, motherAddress));
        // The author's time is the same local created time as the document.
        doc.getAuthors().add(common.author().createAuthorWithRepresentedOrgFromServiceActor(created, author));
        doc.setCustodian(common.createCustodian());
        doc.setVersionNumber(common.createVersionNumber(versionNumber));

        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileVersion("cpd-v1.0.1"));
        // The profile start and end time use createdDateTime in Copenhagen local time, so two
        // runs with the same input give the same value here.
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfProfileStartAndEndTime(created));
        doc.getDocumentationOves().add(common.documentationOf().createDocumentationOfEpisodeOfCareLabel(episodeOfCareLabel, "1.2.208.176.2.4"));

        doc.setComponent(createBodyComponent(carePlanDescription, pregnancyCourseId, goals, activities));
        return doc;
    }

    /**
     * Wraps a single structured body in the document's component. The plan section is always added
     * first, so it sits at index 0. Goals and activities follow only when their list is non-null
     * and non-empty. For example, an empty goals list and two activities give two sections: plan,
     * then activities.
     */
    private POCDMT000040Component2 createBodyComponent(String description,
                                                       String pregnancyCourseId,
                                                       List<Goal> goals,
                                                       List<CarePlanActivity> activities) {
        POCDMT000040Component2 component = objectFactory.createPOCDMT000040Component2();
        component.setTypeCode(ActRelationshipHasComponent.COMP);
        component.setContextConductionInd(true);

        var structuredBody = new POCDMT000040StructuredBody();

        // DOCBODY and EVN are the fixed class and mood codes of a CDA structured body.
        structuredBody.getClassCodes().add("DOCBODY");
        structuredBody.getMoodCodes().add("EVN");

        structuredBody.getComponents().add(createPlanComponent(description, pregnancyCourseId));
        // A null or empty list skips the section entirely rather than emitting an empty one.
        if (!(goals == null) && !(goals.isEmpty())) {
            structuredBody.getComponents().add(createGoalsComponent(goals));
        }
        if (!(activities == null) && !(activities.isEmpty())) {
            structuredBody.getComponents().add(createActivitiesComponent(activities));
        }
        component.setStructuredBody(structuredBody);

        return component;
    }

    /**
     * Populate a component and section for CarePlan to supply CarePlan description and pregnancy course
     *
     * @param carePlanDescription CarePlan description
     * @param pregnancyCourseId   The ID of the pregnancy course that the CarePlan is associated with
     * @return populated component / section
     */
    public POCDMT000040Component3 createPlanComponent(final String carePlanDescription, final String pregnancyCourseId) {
        // The no-argument createObservation() returns an empty COMP Component3, which holds the
        // section.
        var component = createObservation();
        var section = common.createSection();

        section.getTemplateIds().addAll(common.createIIs(OID.PLAN_SECTION));
        section.setTitle(common.createText("Egenskaber"));

        // Each value is emitted only when it is non-null and non-empty, so the section can have no
        // entries but is still present with its template id and title.
        if (carePlanDescription != null && !carePlanDescription.isEmpty()) {
            var entry = createEntry();
            entry.setObservation(createObservation(OID.PLAN_DESCRIPTION_OBSERVATION, common.createText(carePlanDescription)));
            section.getEntries().add(entry);
        }

        if (pregnancyCourseId != null && !pregnancyCourseId.isEmpty()) {
            var entry = createEntry();
            entry.setObservation(createObservation(OID.PLAN_PREGNANCY_COURSE_OBSERVATION, common.createText(pregnancyCourseId)));
            section.getEntries().add(entry);
        }

        component.setSection(section);
        return component;
    }

    /**
     * Builds one goals section with a nested subsection per goal, and each subsection holds
     * exactly one entry with that goal's observation; three goals give three subsections. The list
     * is not null-checked here; createBodyComponent checks it before calling.
     */
    private POCDMT000040Component3 createGoalsComponent(List<Goal> goals) {
        var component = createObservation();
        var section = common.createSection();

        section.getTemplateIds().addAll(common.createIIs("1.2.208.184.15.1.10.20.2"));
        section.setCode(common.createCode("61146-7", "2.16.840.1.113883.6.1", "Goals"));
        section.setTitle(common.createText("Mål"));

        for (Goal goal : goals) {
            var subComponent = objectFactory.createPOCDMT000040Component5();
            subComponent.setTypeCode(ActRelationshipHasComponent.COMP);
            subComponent.setContextConductionInd(true);

            var subSection = common.createSection();
            subSection.getTemplateIds()
                    .addAll(common.createIIs("1.2.208.184.15.1.10.20.2.2"));
            subSection.setCode(common.createCode("FlpGoalText", "1.2.208.184.100.1", "Mål"));
            // The subsection title carries nullFlavor NI instead of text.
            ST title = objectFactory.createST();
            title.getNullFlavors().add("NI");
            subSection.setTitle(title);

            var entry = createEntry();
            entry.setObservation(createGoalObservation(goal));
            subSection.getEntries().add(entry);

            subComponent.setSection(subSection);
            section.getComponents().add(subComponent);
        }

        component.setSection(section);
        return component;
    }

    /**
     * Builds the goal observation used both in the goals section and inside activity organizers.
     * It has mood GOL and a code with nullFlavor NA, and its status is always active, so the
     * goal's content lives only in its values. A coded value is added when getCode is non-null. A
     * text value is always added, falling back to an ST with nullFlavor NA, so a goal has one or
     * two values; a set code with empty text gives a CD followed by an NA ST.
     */
    private POCDMT000040Observation createGoalObservation(Goal goal) {
        var observation = objectFactory.createPOCDMT000040Observation();
        observation.getClassCodes().add("OBS");
        observation.setMoodCode(XActMoodDocumentObservation.GOL);
        observation.getTemplateIds()
                .addAll(common.createIIs("1.2.208.184.15.1.10.20.2.20"));
        CD code = objectFactory.createCD();
        code.getNullFlavors().add("NA");
        observation.setCode(code);
        StatusCode statusCode = objectFactory.createStatusCode();
        statusCode.setCode("active");
        observation.setStatusCode(statusCode);
        // Only the code is checked; system and display are passed on as they are.
        if (goal.getCode() != null) {
            observation.getValues().add(common.createCode(goal.getCode(), goal.getSystem(), goal.getDisplay()));
        }

        if (goal.getText() != null && !goal.getText().isEmpty()) {
            observation.getValues().add(common.createText(goal.getText()));
        } else {
            var text = objectFactory.createST();
            text.getNullFlavors().add("NA");
            observation.getValues().add(text);
        }

        return observation;
    }


    /**
     * Creates a component with planned activities
     *
     * @param activities the activities to add to the component
     * @return ClinicalDocument body component for activities
     */
    public POCDMT000040Component3 createActivitiesComponent(List<CarePlanActivity> activities) {

        // Builds an activities section with exactly one subsection, and all activity entries go
        // into that subsection in list order. addActivitiesToDocument relies on this layout and
        // reaches the entries through the first nested component. An empty list gives the section
        // and subsection with no entries, which is how addActivitiesToDocument creates a missing
        // section.
        var component = createObservation();
        var section = common.createSection();

        section.getTemplateIds().addAll(common.createIIs("1.2.208.184.15.1.10.20.3"));
        section.setCode(common.createCode("62387-6", "2.16.840.1.113883.6.1", "Interventions"));
        section.setTitle(common.createText("Planlagte og udførte aktiviteter"));


        var subComponent = objectFactory.createPOCDMT000040Component5();
        subComponent.setTypeCode(ActRelationshipHasComponent.COMP);
        subComponent.setContextConductionInd(true);

        var subSection = common.createSection();
        subSection.getTemplateIds().addAll(common.createIIs("1.2.208.184.15.1.10.20.3.2"));
        subSection.setCode(common.createCode("PlannedInterventionText", "1.2.208.184.100.1"));
        subSection.setTitle(common.createText("Aktiviteter"));

        for (CarePlanActivity activity : activities) {
            var entry = getActivityEntry(activity);
            subSection.getEntries().add(entry);
        }
        subComponent.setSection(subSection);
        section.getComponents().add(subComponent);

        component.setSection(section);
        return component;
    }

    /**
     * Adds activities to the activities section of an existing document, creating the section if missing
     *
     * @param carePlanCDA existing document
     * @param activities list of activities to add
     */
    public void addActivitiesToDocument(ClinicalDocument carePlanCDA, List<CarePlanActivity> activities) {
        // Looks for the first body section whose template ids include the root that
        // createActivitiesComponent sets. The document must already have a component and a
        // structured body, and each body component must have a section, or this throws
        // NullPointerException.
        var activitiesComponent = carePlanCDA.getComponent().getStructuredBody().getComponents().stream().filter(component3 ->
                component3.getSection().getTemplateIds().stream().anyMatch(ii ->
                        ii.getRoot().equals("1.2.208.184.15.1.10.20.3"))).findFirst().orElse(null);


        if (activitiesComponent == null) {
            // A missing section is created empty and appended at the end of the body, after any
            // goals section.
            activitiesComponent = createActivitiesComponent(Collections.emptyList());
            carePlanCDA.getComponent().getStructuredBody().getComponents().add(activitiesComponent);
        }
        // Copied into an effectively final local so the lambda can capture it.
        var finalActivitiesComponent = activitiesComponent;
        activities.stream().forEach(carePlanActivity -> {
            // Each entry is built by a fresh mapper, so it comes from that mapper's factory and
            // generator rather than this instance's.
            var mapper = new GCPClinicalDocumentMapper();
            var activityEntry = mapper.getActivityEntry(carePlanActivity);

            // Entries are appended in the given order to the first subsection of the found
            // section. A null activities list fails at the stream call above.
            finalActivitiesComponent.getSection().getComponents().get(0).getSection().getEntries().add(activityEntry);

        });
    }

    /**
     * Get a POCDMT000040Entry for a CarePlan activity
     * @param activity The care plan activity
     * @return A POCDMT000040Entry
     */
    public POCDMT000040Entry getActivityEntry(CarePlanActivity activity) {
        // The organizer's component order is fixed: title, description, reference, kind, scheduled
        // string, then one goal observation per dependent goal, and last the encounter, which is
        // always present. For example, an activity with only a title and two goals yields four
        // components: title, goal, goal, encounter.
        var entry = createEntry();

        var organizer = objectFactory.createPOCDMT000040Organizer();
        // class, mood and status are required on a CDA organizer
        organizer.setClassCode(XActClassDocumentEntryOrganizer.CLUSTER);
        organizer.getMoodCodes().add("EVN");
        // The organizer status is always completed; the activity's own status goes on the
        // encounter below.
        organizer.setStatusCode(common.createStatusCode("completed"));
        if (activity.getTitle() != null && !activity.getTitle().isEmpty()) {
            organizer.getComponents().add(createComponent(OID.ACTIVITY_TITLE_OBSERVATION, common.createText(activity.getTitle())));
        }
        if (activity.getDescription() != null && !activity.getDescription().isEmpty()) {
            organizer.getComponents().add(createComponent(OID.ACTIVITY_DESCRIPTION_OBSERVATION, common.createText(activity.getDescription())));
        }
        if (activity.getReference() != null && !activity.getReference().isEmpty()) {
            organizer.getComponents().add(createComponent(OID.ACTIVITY_REFERENCE_OBSERVATION, common.createText(activity.getReference())));
        }
        if (activity.getKind() != null) {
            // The kind is coded in a fixed code system, taking only the code and display from the
            // kind.
            organizer.getComponents().add(createComponent(OID.ACTIVITY_KIND_OBSERVATION,
                    common.createCode(activity.getKind().getCode(), "2.16.840.1.113883.4.642.3.145", activity.getKind().getDisplay())
            ));
        }
        // Unlike the text fields above, scheduledString is checked only for null, so an empty
        // string still yields an observation.
        if (activity.getScheduledString() != null) {
            organizer.getComponents().add(createComponent(OID.ACTIVITY_SCHEDULED_STRING_OBSERVATION, common.createText(activity.getScheduledString())));
        }

        // Dependent goal
        if (!(activity.getGoal() == null) && !activity.getGoal().isEmpty()) {
            for (Goal goal : activity.getGoal()) {
                var goalComponent = objectFactory.createPOCDMT000040Component4();
                goalComponent.setObservation(createGoalObservation(goal));
                organizer.getComponents().add(goalComponent);
            }
        }

        // Planned procedure
        var encounterComponent = objectFactory.createPOCDMT000040Component4();
        var encounter = createEncounter();
        encounter.getTemplateIds().addAll(common.createIIs("1.2.208.184.15.1.10.20.3.20"));
        // The activity id is always written as the encounter id.
        encounter.getIds().add(common.II().createId(activity.getActivityID()));
        CD code = objectFactory.createCD();
        // A code is copied only when both the code object and its code value exist. Otherwise the
        // encounter code gets nullFlavor NI, so a code with a system and display but no code value
        // is dropped entirely.
        if (activity.getCode() != null && activity.getCode().getCode() != null) {
            code.setCode(activity.getCode().getCode());
            code.setCodeSystem(activity.getCode().getSystem());
            code.setDisplayName(activity.getCode().getDisplay());
        } else {
            code.getNullFlavors().add("NI");
        }
        encounter.setCode(code);
        StatusCode statusCode = objectFactory.createStatusCode();
        // The status code is the lower-cased code of the activity status, so a code Completed
        // becomes completed. Without a status it defaults to active.
        statusCode.setCode(activity.getStatus() != null ? activity.getStatus().getCode().toLowerCase() : "active");
        encounter.setStatusCode(statusCode);

        // The encounter mood starts as INT from createEncounter. Any status in the listed set
        // switches it to EVN, and any other status, or no status, leaves it INT.
        if (activity.getStatus() != null) {
            switch (activity.getStatus()) {
                case New, Obsolete, Aborted, Nullified, Cancelled, Active, Completed ->
                        encounter.setMoodCode(XDocumentEncounterMood.EVN);
                default -> {}
            }
        }

        // The effective time is set only when a start exists; the end is passed as it is and may
        // be null.
        if (activity.getScheduledStart() != null) {
            encounter.setEffectiveTime(common.IVLTS().createIVLTS(activity.getScheduledStart(), activity.getScheduledEnd()));
        }

        if (activity.getActivityPerformer() != null) {
            encounter.getPerformers().add(common.createPerformer(activity.getActivityPerformer()));
        }

        if (activity.getActivityLocation() != null) {
            encounter.getParticipants().add(common.createLocation(activity.getActivityLocation()));
        }

        if (activity.getAuthor() != null) {
            // The author time comes from the activity's own created value, not the document's.
            encounter.getAuthors().add(common.author().createAuthorWithIdInRepresentedOrganisations(activity.getCreated(), activity.getAuthor()));
        }

        // The encounter is added after all observations, so it is always the organizer's last
        // component.
        encounterComponent.setEncounter(encounter);
        organizer.getComponents().add(encounterComponent);
        entry.setOrganizer(organizer);
        return entry;
    }

    /**
     * Wraps one single-value observation in a Component4 so it can sit in an organizer.
     */
    private POCDMT000040Component4 createComponent(String oid, ANY anyValue) {
        var component = objectFactory.createPOCDMT000040Component4();
        component.setObservation(createObservation(oid, anyValue));
        return component;
    }

    /**
     * Shared builder for single-value event observations: the template id comes from the given OID
     * and the value is the observation's only value. Plan-section entries and organizer components
     * both use it.
     */
    private POCDMT000040Observation createObservation(String oid, ANY anyValue) {
        var observation = objectFactory.createPOCDMT000040Observation();
        observation.getClassCodes().add("OBS");
        observation.setMoodCode(XActMoodDocumentObservation.EVN);
        observation.getTemplateIds().addAll(common.createIIs(oid));
        // CDA requires an observation code; these observations are told apart by template id.
        observation.setCode(common.createSnomedCode(NullFlavor.NO_INFORMATION));
        observation.getValues().add(anyValue);
        return observation;
    }


    /**
     * Encounters start as class ACT with mood INT; getActivityEntry may switch the mood to EVN.
     */
    private POCDMT000040Encounter createEncounter() {
        var encounter = objectFactory.createPOCDMT000040Encounter();
        encounter.getClassCodes().add("ACT");
        encounter.setMoodCode(XDocumentEncounterMood.INT);
        return encounter;
    }

    /**
     * Every entry built in this class comes from here, with type DRIV and context conduction on.
     */
    private POCDMT000040Entry createEntry() {
        var entry = objectFactory.createPOCDMT000040Entry();
        entry.setTypeCode(XActRelationshipEntry.DRIV);
        entry.setContextConductionInd(true);
        return entry;
    }

    /**
     * Returns an empty COMP component with context conduction on, used as the wrapper for each
     * top-level body section: plan, goals and activities.
     */
    private POCDMT000040Component3 createObservation() {
        var component = objectFactory.createPOCDMT000040Component3();
        component.setTypeCode(ActRelationshipHasComponent.COMP);
        component.setContextConductionInd(true);
        return component;
    }
}
