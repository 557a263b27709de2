package dk.lansabex.nsp.cdagenerator.maternity.gcp;

/**
 * Template root OIDs for the care plan observations; these values are written into documents, so
 * changing one changes what receivers match on.
 */
public class OID {
    public static final String PLAN_SECTION = "1.2.208.184.17.10.300"; // Care plan (section)
    public static final String PLAN_DESCRIPTION_OBSERVATION = "1.2.208.184.17.10.301"; // CarePlan description (observation)
    public static final String PLAN_PREGNANCY_COURSE_OBSERVATION = "1.2.208.184.17.10.302"; //CarePlan pregnancy course (observation)

    /**
     * The activity observation roots follow on from the plan roots in the same arc, numbered 310
     * to 314.
     */
    public static final String ACTIVITY_TITLE_OBSERVATION = "1.2.208.184.17.10.310"; // planned activity – title (observation)
    public static final String ACTIVITY_DESCRIPTION_OBSERVATION = "1.2.208.184.17.10.311"; // planned activity – description (observation)
    public static final String ACTIVITY_REFERENCE_OBSERVATION = "1.2.208.184.17.10.312"; // planned activity - reference (observation)
    public static final String ACTIVITY_KIND_OBSERVATION = "1.2.208.184.17.10.313"; // planned activity - kind (observation)
    public static final String ACTIVITY_SCHEDULED_STRING_OBSERVATION = "1.2.208.184.17.10.314"; // planned activity – scheduledString (observation)
}
