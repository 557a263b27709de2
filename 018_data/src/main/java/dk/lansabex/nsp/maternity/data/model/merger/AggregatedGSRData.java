/*
 * Merges several GSR datacards that share one pregnancy course into a single view. Each section
 * getter independently picks, across all datacards, the non-null revision group with the latest
 * author time, so the result can combine sections from different datacards. A datacard can also be
 * looked up by the institution owner of its author, which is resolved through the supplied SOR
 * entities by a linear search.
 */
package dk.lansabex.nsp.maternity.data.model.merger;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.RevisionGroup;
import dk.lansabex.nsp.maternity.facade.common.sores.SorEntity;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AggregatedGSRData {
    /**
     * Used only to resolve an author SOR to its institution owner. A null list is replaced by an
     * empty one, so owner lookups then return null and no datacard matches an owner.
     */
    private final List<SorEntity> authorSorEntities;

    /**
     * The constructor adds the given datacards into this list, so later changes to the caller's
     * collection are not seen here.
     */
    private Collection<GSRData> components = new ArrayList<>();
    public AggregatedGSRData(Collection<GSRData> components, List<SorEntity> authorSorEntities) {
        this.authorSorEntities = authorSorEntities == null ? new ArrayList<>() : authorSorEntities;
        this.components.addAll(components);
    }

    /**
     * Applies the picker to each datacard, drops missing sections and keeps the group whose author
     * time is strictly later than the best so far. Ties keep the group met first in component
     * order; e.g. author times T1 < T2 = T3 select the T2 group. Returns null when no datacard has
     * the section. Every non-null group must carry an author time.
     */
    private <T extends RevisionGroup> T getNewest(Function<? super GSRData, T> picker) {
        Collection<T> revisionGroups = components.stream()
                .map(picker::apply)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        T newestRevisionGroup = null;
        for (T revisionGroup : revisionGroups) {
            OffsetDateTime authorTime = revisionGroup.getAuthorTime();
            // Baseline used only while nothing is chosen yet, so the first group with a later
            // author time becomes the candidate; a group not after this baseline is never
            // selected.
            OffsetDateTime wayBack = OffsetDateTime.of(1900, 1, 1, 1, 1, 1, 0, ZoneOffset.UTC);
            OffsetDateTime newestRevisionGroupAuthorTime = newestRevisionGroup == null ? wayBack : newestRevisionGroup.getAuthorTime();

            if (authorTime.isAfter(newestRevisionGroupAuthorTime))
                newestRevisionGroup = revisionGroup;
        }
        return newestRevisionGroup;
    }


    /**
     * Each getter below calls getNewest with its own picker and nothing is cached, so every call
     * rescans all datacards.
     */
    public GSRData.Language getLanguage() {
        return getNewest(GSRData::getLanguage);
    }

    public GSRData.ChildPartner getChildPartner() {
        return getNewest(GSRData::getChildPartner);
    }

    public GSRData.BodyMeasures getBodyMeasures() {
        return getNewest(GSRData::getBodyMeasures);
    }

    public GSRData.PreviousBirthsSection getPreviousBirthSection() {
        return getNewest(GSRData::getPreviousBirthSection);
    }

    public GSRData.PreviousAbortionSection getPreviousAbortionsSection() {
        return getNewest(GSRData::getPreviousAbortionsSection);
    }

    public GSRData.ExpectedDateOfDelivery getExpectedDateOfDelivery() {
        return getNewest(GSRData::getExpectedDateOfDelivery);
    }

    public GSRData.Ultrasound getUltrasound() {
        return getNewest(GSRData::getUltrasound);
    }

    public GSRData.FertilityTreatment getFertilityTreatment() {
        return getNewest(GSRData::getFertilityTreatment);
    }

    public GSRData.PrenatalRiskAssessment1 getPrenatalRiskAssessment1() {
        return getNewest(GSRData::getPrenatalRiskAssessment1);
    }

    public GSRData.PrenatalRiskAssessment2 getPrenatalRiskAssessment2() {
        return getNewest(GSRData::getPrenatalRiskAssessment2);
    }

    public GSRData.PrenatalRiskAssessment3 getPrenatalRiskAssessment3() {
        return getNewest(GSRData::getPrenatalRiskAssessment3);
    }

    public GSRData.PrenatalRiskAssessment4 getPrenatalRiskAssessment4() {
        return getNewest(GSRData::getPrenatalRiskAssessment4);
    }

    public GSRData.PrenatalRiskAssessment5 getPrenatalRiskAssessment5() {
        return getNewest(GSRData::getPrenatalRiskAssessment5);
    }

    public GSRData.PrenatalRiskAssessment6 getPrenatalRiskAssessment6() {
        return getNewest(GSRData::getPrenatalRiskAssessment6);
    }

    public GSRData.AntiD getAntiD() {
        return getNewest(GSRData::getAntiD);
    }

    public GSRData.WorkEnvironmentImpact getWorkEnvironmentImpact() {
        return getNewest(GSRData::getWorkEnvironmentImpact);
    }

    public GSRData.Allergies getAllergies() {
        return getNewest(GSRData::getAllergies);
    }

    /**
     * The antenatal screenings share one type but each getter picks its own field, so the newest
     * hepatitis B result and the newest HIV result may come from different datacards.
     */
    public GSRData.AntenatalScreening getAntenatalHepatitisBScreening() {
        return getNewest(GSRData::getAntenatalHepatitisBScreening);
    }

    public GSRData.AntenatalScreening getAntenatalHIVScreening() {
        return getNewest(GSRData::getAntenatalHIVScreening);
    }

    public GSRData.AntenatalScreening getAntenatalSyphilisScreening() {
        return getNewest(GSRData::getAntenatalSyphilisScreening);
    }

    public GSRData.AntenatalScreening getAntenatalChlamydiaScreening() {
        return getNewest(GSRData::getAntenatalChlamydiaScreening);
    }

    public GSRData.AntenatalScreening getAntenatalGonorrheaScreening() {
        return getNewest(GSRData::getAntenatalGonorrheaScreening);
    }

    public GSRData.AntenatalScreening getAntenatalStreptococcusScreening() {
        return getNewest(GSRData::getAntenatalStreptococcusScreening);
    }

    public GSRData.AntenatalScreening getAntenatalHemoglobinopathyScreening() {
        return getNewest(GSRData::getAntenatalHemoglobinopathyScreening);
    }

    public GSRData.ChildRhesustypeAndAntibodyScreening getChildRhesustypeAndAntibodyScreening() {
        return getNewest(GSRData::getChildRhesustypeAndAntibodyScreening);
    }

    /**
     * These share the value-and-unit type; as above, newness is judged separately for each field.
     */
    public GSRData.ValueAndUnitScreening getDiabetesScreeningWeek18_20() {
        return getNewest(GSRData::getDiabetesScreeningWeek18_20);
    }

    public GSRData.ValueAndUnitScreening getDiabetesScreeningWeek28_30() {
        return getNewest(GSRData::getDiabetesScreeningWeek28_30);
    }

    public GSRData.ValueAndUnitScreening getDiabetesScreeningGlycosuria() {
        return getNewest(GSRData::getDiabetesScreeningGlycosuria);
    }

    public GSRData.ValueAndUnitScreening getVitaminDConsumption() {
        return getNewest(GSRData::getVitaminDConsumption);
    }

    public GSRData.RhesusTypeScreening getMotherRhesustypeScreening() {
        return getNewest(GSRData::getMotherRhesustypeScreening);
    }

    public GSRData.YesNoScreening getMotherBloodtypeTakenScreening() {
        return getNewest(GSRData::getMotherBloodtypeTakenScreening);
    }

    public GSRData.AntibodyScreening getAntibodyScreeningMother() {
        return getNewest(GSRData::getAntibodyScreeningMother);
    }

    public GSRData.Medicine getMedicine() {
        return getNewest(GSRData::getMedicine);
    }

    public GSRData.YesNoScreening getMRSA() {
        return getNewest(GSRData::getMRSA);
    }

    public GSRData.MMRVaccinationStatus getMMRVaccinationStatus() {
        return getNewest(GSRData::getMMRVaccinationStatus);
    }

    public GSRData.TobaccoUseAndExposure getTobaccoUseAndExposure() {
        return getNewest(GSRData::getTobaccoUseAndExposure);
    }

    public GSRData.AlcoholDrinkingBehavior getAlcoholDrinkingBehavior() {
        return getNewest(GSRData::getAlcoholDrinkingBehavior);
    }

    public GSRData.WantedBirthplace getWantedBirthplace() {
        return getNewest(GSRData::getWantedBirthplace);
    }

    public GSRData.PlannedBirthplace getPlannedBirthplace() {
        return getNewest(GSRData::getPlannedBirthplace);
    }

    public GSRData.ChangedBirthplace getChangedBirthplace() {
        return getNewest(GSRData::getChangedBirthplace);
    }

    public GSRData.SocialConditions getSocialConditions() {
        return getNewest(GSRData::getSocialConditions);
    }

    public GSRData.MultiplePregnancy getMultiplePregnancy() {
        return getNewest(GSRData::getMultiplePregnancy);
    }

    public GSRData.MidwifeCenter getMidwifeCenter() {
        return getNewest(GSRData::getMidwifeCenter);
    }

    public GSRData.ChronicDiseases getChronicDiseases() {
        return getNewest(GSRData::getChronicDiseases);
    }

    public GSRData.MidwifeConsultation getMidwifeConsultation() {
        return getNewest(GSRData::getMidwifeConsultation);
    }

    public GSRData.PreviousTreatments getPreviousTreatments() {
        return getNewest(GSRData::getPreviousTreatments);
    }

    public GSRData.DietAndExercise getDietAndExercise() {
        return getNewest(GSRData::getDietAndExercise);
    }

    public GSRData.OtherDrugs getOtherDrugs() {
        return getNewest(GSRData::getOtherDrugs);
    }

    public GSRData.OwnDoctor getOwnDoctor() {
        return getNewest(GSRData::getOwnDoctor);
    }

    public GSRData.Healthcare getHealthcare() {
        return getNewest(GSRData::getHealthcare);
    }

    public GSRData.OverallAssessment getOverallAssessment() {
        return getNewest(GSRData::getOverallAssessment);
    }

    /**
     * Returns the single datacard authored under the given institution owner, or null for a null
     * owner or when none matches. Two or more matches throw IllegalStateException instead of
     * choosing one.
     */
    public GSRData getGSRDataForOwner(String institutionOwnerSor) {
        if (institutionOwnerSor == null)
            return null;

        List<GSRData> gsrDataForInstitutionOwner = new ArrayList<>();
        for (GSRData gsrData : components) {
            if (isOwnerOfDocument(institutionOwnerSor, gsrData)) {
                gsrDataForInstitutionOwner.add(gsrData);
            }
        }

        if (gsrDataForInstitutionOwner.size() > 1)
            throw new IllegalStateException("Multiple GSR datacards found for one institution owner: " + institutionOwnerSor);

        return gsrDataForInstitutionOwner.isEmpty() ? null : gsrDataForInstitutionOwner.get(0);
    }

    /**
     * Calls equals on the owner argument, so an author whose owner cannot be resolved (null) does
     * not match.
     */
    private boolean isOwnerOfDocument(String institutionOwnerSor, GSRData gsrData) {
        return institutionOwnerSor.equals(getInstitutionOwnerId(gsrData.getAuthorSor()));
    }

    private String getInstitutionOwnerId(String sor) {
        if (sor == null)
            return null;

        // Takes the first entity whose SOR id equals the author SOR; an unknown SOR yields null.
        Optional<SorEntity> entity = authorSorEntities.stream().filter(sorEntity -> sorEntity.getSorId().equals(sor)).findFirst();
        return entity.map(SorEntity::getInstitutionOwnerSorId).orElse(null);
    }

    /**
     * Returns the id of whichever datacard comes first in the copied list, or null when there are
     * none. This relies on all datacards belonging to the same pregnancy course, as when CDAMerger
     * groups them by that id.
     */
    public String getPregnancyCourseId() {
        for (GSRData component : components)
            return component.getPregnancyCourseId();
        return null;
    }

    /**
     * True when the aggregate was built from an empty collection; the section getters then all
     * return null.
     */
    public boolean hasNoComponentGsrData() {
        return components.isEmpty();
    }
}
