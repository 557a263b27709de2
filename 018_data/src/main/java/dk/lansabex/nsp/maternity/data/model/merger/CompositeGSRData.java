/*
 * Merges several GSRData records into one view, answering each section getter with the newest copy
 * of that section found among the wrapped records. Each overridden getter passes its section
 * accessor to getNewest, which collects that section from every component and keeps the one with
 * the latest author time. Sections are chosen independently, so two getters may return sections
 * from different components. Nothing is cached, so every call scans all components again.
 */
package dk.lansabex.nsp.maternity.data.model.merger;

import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.RevisionGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CompositeGSRData extends GSRData {

    /**
     * Filled once in the constructor; its iteration order decides ties in getNewest.
     */
    private Collection<GSRData> components = new ArrayList<>();
    /**
     * Copies the elements, so later changes to the caller's collection are not seen; an empty
     * collection makes every getter return null.
     */
    public CompositeGSRData(Collection<GSRData> components) {
        this.components.addAll(components);
    }

    // Returns the picked section with the latest author time across all components, or null if none has one.
    private <T extends RevisionGroup> T getNewest(Function<? super GSRData, T> picker) {
        // Components whose picker returns null drop out here, so a section absent from every
        // component yields null.
        Collection<T> revisionGroups = components.stream()
                                                 .map(picker::apply)
                                                 .filter(Objects::nonNull)
                                                 .collect(Collectors.toList());
        T newestRevisionGroup = null;
        for (T revisionGroup: revisionGroups) {
            Date authorTime = revisionGroup.getAuthorTime();
            // The epoch is the baseline before anything is kept, so a section whose author time is
            // at or before the epoch is never selected. Candidates need a non-null author time or
            // the comparison throws NullPointerException.
            Date newestRevisionGroupAuthorTime = (newestRevisionGroup == null) ? new Date(0) : newestRevisionGroup.getAuthorTime();
            // Strictly after, so on equal author times the earlier component wins. Example: A has
            // Allergies at time 10, B at 20, and C has none; C is filtered out, A replaces null,
            // then B replaces A, so B's Allergies is returned.
            if (authorTime.after(newestRevisionGroupAuthorTime)) {
                newestRevisionGroup = revisionGroup;
            }
        }

        return newestRevisionGroup;
    }

    /**
     * Each override below passes the matching GSRData accessor to getNewest, so it returns the
     * newest such section or null.
     */
    @Override
    public Language getLanguage() {
        return getNewest(GSRData::getLanguage);
    }

    @Override
    public ChildPartner getChildPartner() {
        return getNewest(GSRData::getChildPartner);
    }

    @Override
    public BodyMeasures getBodyMeasures() {
        return getNewest(GSRData::getBodyMeasures);
    }

    @Override
    public PreviousBirthsSection getPreviousBirthSection() {
        return getNewest(GSRData::getPreviousBirthSection);
    }

    @Override
    public PreviousAbortionSection getPreviousAbortionsSection() {
        return getNewest(GSRData::getPreviousAbortionsSection);
    }

    @Override
    public ExpectedDateOfDelivery getExpectedDateOfDelivery() {
        return getNewest(GSRData::getExpectedDateOfDelivery);
    }

    @Override
    public PrenatalRiskAssessment1 getPrenatalRiskAssessment1() {
        return getNewest(GSRData::getPrenatalRiskAssessment1);
    }

    @Override
    public PrenatalRiskAssessment2 getPrenatalRiskAssessment2() {
        return getNewest(GSRData::getPrenatalRiskAssessment2);
    }

    @Override
    public AntiD getAntiD() {
        return getNewest(GSRData::getAntiD);
    }

    @Override
    public WorkEnvironmentImpact getWorkEnvironmentImpact() {
        return getNewest(GSRData::getWorkEnvironmentImpact);
    }

    @Override
    public Allergies getAllergies() {
        return getNewest(GSRData::getAllergies);
    }

    /**
     * Several getters share the AntenatalScreening type, but each passes its own accessor, so a
     * hepatitis B screening is only compared with other hepatitis B screenings.
     */
    @Override
    public AntenatalScreening getAntenatalHepatitisBScreening() {
        return getNewest(GSRData::getAntenatalHepatitisBScreening);
    }

    @Override
    public AntenatalScreening getAntenatalHIVScreening() {
        return getNewest(GSRData::getAntenatalHIVScreening);
    }

    @Override
    public AntenatalScreening getAntenatalSyphilisScreening() {
        return getNewest(GSRData::getAntenatalSyphilisScreening);
    }

    @Override
    public AntenatalScreening getAntenatalChlamydiaScreening() {
        return getNewest(GSRData::getAntenatalChlamydiaScreening);
    }

    @Override
    public AntenatalScreening getAntenatalGonorrheaScreening() {
        return getNewest(GSRData::getAntenatalGonorrheaScreening);
    }

    @Override
    public AntenatalScreening getAntenatalStreptococcusScreening() {
        return getNewest(GSRData::getAntenatalStreptococcusScreening);
    }

    @Override
    public AntenatalScreening getAntenatalHemoglobinopathyScreening() {
        return getNewest(GSRData::getAntenatalHemoglobinopathyScreening);
    }

    @Override
    public AntenatalRhDAntibodyScreening getAntenatalRhDAntibodyScreeningMother() {
        return getNewest(GSRData::getAntenatalRhDAntibodyScreeningMother);
    }

    @Override
    public AntenatalRhDAntibodyScreening getAntenatalRhDAntibodyScreeningFetus() {
        return getNewest(GSRData::getAntenatalRhDAntibodyScreeningFetus);
    }

    @Override
    public Screening getDiabetesScreeningWeek18_20() {
        return getNewest(GSRData::getDiabetesScreeningWeek18_20);
    }

    @Override
    public Screening getDiabetesScreeningWeek28_30() {
        return getNewest(GSRData::getDiabetesScreeningWeek28_30);
    }

    @Override
    public Screening getDiabetesScreeningGlycosuria() {
        return getNewest(GSRData::getDiabetesScreeningGlycosuria);
    }

    @Override
    public Screening getVitaminDConsumption() {
        return getNewest(GSRData::getVitaminDConsumption);
    }

    @Override
    public Medicine getMedicine() {
        return getNewest(GSRData::getMedicine);
    }

    @Override
    public MMRVaccinationStatus getMMRVaccinationStatus() {
        return getNewest(GSRData::getMMRVaccinationStatus);
    }

    @Override
    public TobaccoUseAndExposure getTobaccoUseAndExposure() {
        return getNewest(GSRData::getTobaccoUseAndExposure);
    }

    @Override
    public AlcoholDrinkingBehavior getAlcoholDrinkingBehavior() {
        // Like every getter here, this calls the picker once per component on each invocation, so
        // cost grows with the number of components.
        return getNewest(GSRData::getAlcoholDrinkingBehavior);
    }
}
