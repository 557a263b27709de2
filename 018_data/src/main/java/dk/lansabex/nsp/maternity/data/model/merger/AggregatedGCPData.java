/*
 * Collects the parsed careplans for one citizen and answers queries about them, favouring the
 * careplan whose author belongs to the same institution owner as the logged-in organisation. The
 * constructor indexes author SOR entities by SOR id, maps every activity id to its careplan's
 * document id, and picks the login careplan once. The getters then read from that careplan when
 * present and otherwise from the first careplan that has a value. Notes and measurements arrive
 * already keyed by activity id and are only looked up here.
 */
package dk.lansabex.nsp.maternity.data.model.merger;

import dk.lansabex.nsp.maternity.GCPData;
import dk.lansabex.nsp.maternity.ResumeData;
import dk.lansabex.nsp.maternity.collections.MapWrapper;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;
import dk.lansabex.nsp.maternity.measurement.MeasurementData;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AggregatedGCPData {
    private List<GCPData> components;
    private Map<String, SorEntity> authorSorEntities;

    private final Map<String, ResumeData> activityId2ResumeDataMap;
    private final MapWrapper<String, MeasurementData> activityId2MeasurementDataMap;
    private final GCPData gcpDataForLogin;
    private final HashMap<String, String> activityId2CarePlanId;

    public AggregatedGCPData(List<GCPData> components,
                             List<SorEntity> authorSorEntities,
                             SorEntity loginSorEntity,
                             Map<String, ResumeData> activityId2ResumeDataMap,
                             MapWrapper<String, MeasurementData> activityId2MeasurementDataMap) {
        this.components = components;
        // Keyed by SOR id; Collectors.toMap throws IllegalStateException if two entities in the
        // list share a SOR id.
        this.authorSorEntities = authorSorEntities.stream().collect(Collectors.toMap(SorEntity::getSorId, sorEntity -> sorEntity));
        this.activityId2ResumeDataMap = activityId2ResumeDataMap;
        this.activityId2MeasurementDataMap = activityId2MeasurementDataMap;

        // An activity id that appears in two careplans makes toMap throw IllegalStateException.
        activityId2CarePlanId = createActivityId2CarePlanIdMap(components);

        // Must run after authorSorEntities is filled, since the filter resolves each careplan's
        // author SOR through it, so every author SOR needs an entity. With no login entity the
        // first careplan in list order wins. With one, the first careplan whose author's
        // institution owner equals the login's wins, or null if none does.
        this.gcpDataForLogin = components.stream()
                .filter(
                        gcpData -> {
                            if (loginSorEntity != null){
                                return this.authorSorEntities.get(gcpData.getAuthorSor()).getInstitutionOwnerSorId().equals(loginSorEntity.getInstitutionOwnerSorId());
                            } else {
                                return true;
                            }

                        }
                )
                .findFirst().orElse(null);
    }

    private HashMap<String, String> createActivityId2CarePlanIdMap(List<GCPData> careplans) {
        return (HashMap<String, String>) careplans.stream()
                .filter(careplan -> careplan.getActivities() != null)
                .flatMap(careplan -> careplan.getActivities().stream().map(activity -> new AbstractMap.SimpleEntry<>(activity.getId(), careplan.getDocumentId())))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    public String getCareplanIdForActivity(String activityId) {
        return activityId2CarePlanId.get(activityId);
    }

    public GCPData getGcpDataForLogin() {
        return gcpDataForLogin;
    }

    public Map<String, SorEntity> getAuthorSorEntities() {
        return authorSorEntities;
    }

    public String getAuthorSor(){
        return gcpDataForLogin == null ? null : gcpDataForLogin.getAuthorSor();
    }

    /**
     * Without a login careplan, the document id and version number fall back to fixed placeholder
     * values instead of null.
     */
    public String getDocumentId(){
        return gcpDataForLogin == null ? "404DocumentId" : gcpDataForLogin.getDocumentId();
    }

    public Integer getVersionNumber(){
        return gcpDataForLogin == null ? Integer.valueOf(-1) : gcpDataForLogin.getVersionNumber();
    }

    public String getRecordTarget(){
        return getDataFromLoginOtherwiseOthers(GCPData::getRecordTarget);
    }

    public String getTitle(){
        return getDataFromLoginOtherwiseOthers(GCPData::getTitle);
    }

    public String getDescription(){
        return getDataFromLoginOtherwiseOthers(GCPData::getDescription);
    }

    public String getPregnancyCourseId() {return getDataFromLoginOtherwiseOthers(GCPData::getPregnancyCourseId);}

    public List<GCPData.Activity> getActivities() {
        return components.stream()
                .map(GCPData::getActivities)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * An activity whose id is not in the careplan map yields null from the lookup, so the
     * comparison is unequal and the result is false.
     */
    public boolean isActivityFromLogin(GCPData.Activity activity) {
        if(gcpDataForLogin == null)
            return false;

        return gcpDataForLogin.getDocumentId().equals(activityId2CarePlanId.get(activity.getId()));
    }

    /**
     * A login careplan is authoritative: its value is returned even when null, without consulting
     * the others. Otherwise the first careplan in list order with a non-null value supplies it;
     * e.g. titles null, "B" and "C" give "B", and all null gives null.
     */
    private String getDataFromLoginOtherwiseOthers(Function<GCPData, String> theFunction){
        return gcpDataForLogin == null ?
                components.stream()
                        .filter(gcpData -> theFunction.apply(gcpData) != null)
                        .map(theFunction)
                        .findFirst()
                        .orElse(null) :
                theFunction.apply(gcpDataForLogin);
    }

    public ResumeData getNoteForActivity(String activityId) {
        return activityId2ResumeDataMap.get(activityId);
    }

    public List<MeasurementData> getObservationsForActivity(String activityId) {
        return activityId2MeasurementDataMap.get(activityId);
    }
}
