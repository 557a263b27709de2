/*
 * Fills a caller-supplied DataCardResponse in place from FSK data and aggregated GSR data, and
 * returns that same object. The name and patient ID always come from the FSK data. When there is
 * no GSR data, the status becomes NEW and the stub's other fields are left untouched. Otherwise
 * the request's SOR is resolved to its institution owner, which selects the owner's GSR document
 * for unique id and version. The language, body measures and alcohol sections are then rebuilt
 * from the aggregate, and each builder returns null when its GSR part is missing. Numeric fields
 * arrive as strings and are parsed with Integer.valueOf or Double.valueOf.
 */
package dk.lansabex.nsp.maternity.data.model;

import dk.lansabex.nsp.maternity.FSKData;
import dk.lansabex.nsp.maternity.GSRData;
import dk.lansabex.nsp.maternity.data.data_card.model.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.data_card.model.BodyMeasuresSection;
import dk.lansabex.nsp.maternity.data.data_card.model.BodyMeasuresSectionBodyHeight;
import dk.lansabex.nsp.maternity.data.data_card.model.BodyMeasuresSectionBodyMassIndex;
import dk.lansabex.nsp.maternity.data.data_card.model.BodyMeasuresSectionPrenatalBodyWeight;
import dk.lansabex.nsp.maternity.data.data_card.model.DataCardResponse;
import dk.lansabex.nsp.maternity.data.data_card.model.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.data_card.model.LanguageSection;
import dk.lansabex.nsp.maternity.data.data_card.model.PersonName;
import dk.lansabex.nsp.maternity.data.data_card.model.TranslationRequirements;
import dk.lansabex.nsp.maternity.data.data_card.model.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.data_card.model.WeeklyAlcoholUnitsConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.data_card.model.YesNoEnum;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.merger.MaternityCardDocuments;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Maps the maternity card documents (FSK and GSR data) to a data card response
 */
public class DataMapper {

    /**
     * Populates the stubData with data from the FSKData and GSR documents
     *
     * Mapping PersonalData section and record target: first names, last name and cpr.
     *
     * Mapping document status, language, body measures and alcohol drinking behavior sections from GSR data.
     */
    public DataCardResponse buildResponseFromCDADocuments(final DataCardResponse stubData ,
                                                          final MaternityCardDocuments maternityCardDocuments,
                                                          SoresService soresService)  throws IOException {
        // The FSK part is read before anything else, and the single PersonName built from it is
        // shared by the personal data section and the record target.
        FSKData fskData = maternityCardDocuments.getFskData();
        PersonName personName = getPersonNameFromFskData(fskData);

        // The same PersonName instance is assigned to both sections, so a later change to one
        // object shows in the other.
        stubData.getPersonalDataSection().setName(personName);
        // The patient ID serves both as the CPR in the personal data section and as the record
        // target identifier.
        stubData.getPersonalDataSection().cpr(fskData.getPatientID());
        stubData.getRecordTarget().setIdentifier( fskData.getPatientID());
        stubData.getRecordTarget().name(personName);

        // Map GSR data

        AggregatedGSRData gsrData = maternityCardDocuments.getGsrData();

        // With no GSR data at all, the card is new and no SOR lookup is made.
        if(gsrData == null){
            stubData.setDocumentStatus(DataCardResponse.DocumentStatus.NEW);
        } else {
            // The SOR from the request headers is resolved to its institution owner, so the GSR
            // document written by the same owner can be picked; this remote lookup runs only when
            // GSR data exists.
            String loginInstitutionOwnerSor = soresService.BRSGetSorEntity(Headers.getSor()).getInstitutionOwnerSorId();
            GSRData gsrDataForOwner = maternityCardDocuments.getGsrData().getGSRDataForOwner(loginInstitutionOwnerSor);

            // If the owner has no GSR document, the unique id and version keep whatever values the
            // stub already had.
            if (gsrDataForOwner != null) {
                stubData.setDocumentUniqueId(gsrDataForOwner.getDocumentId());
                // The numeric version is stored as text, for example 3 becomes "3".
                stubData.setVersion(Integer.toString(gsrDataForOwner.getVersionNumber()));
            }

            // The episode identifier comes from the aggregate rather than from the owner's
            // document, so it is set even when the owner has no document.
            stubData.setEpisodeOfCareIdentifier(gsrData.getPregnancyCourseId());

            // GSR data can exist without component data; the status then stays NEW, although the
            // sections below are still built.
            if(gsrData.hasNoComponentGsrData()){
                stubData.setDocumentStatus(DataCardResponse.DocumentStatus.NEW);
            } else {
                stubData.setDocumentStatus(DataCardResponse.DocumentStatus.ACTIVE);
            }

            // Populates language section with data from GSR document
            LanguageSection languageSection = getLanguageSectionFromGsrData(gsrData);
            // The section passed to the setter is null when the GSR data has no language part.
            stubData.setLanguageSection(languageSection);

            BodyMeasuresSection bodyMeasureSectionFromGsrData = getBodyMeasureSectionFromGsrData(gsrData);
            stubData.setBodyMeasuresSection(bodyMeasureSectionFromGsrData);

            AlcoholDrinkingBehaviorSection alcoholDrinkingBehaviorSection = getAlcoholDrinkingBehaviorSectionFromGsrData(gsrData);
            stubData.setAlcoholDrinkingBehaviorSection(alcoholDrinkingBehaviorSection);
        }
        return stubData;
    }

    /**
     * Builds height, BMI and pre-pregnancy weight from string values, or returns null when there
     * are no body measures; height and weight must parse as whole numbers ("172" gives 172, while
     * "172.5" makes Integer.valueOf throw NumberFormatException).
     */
    private BodyMeasuresSection getBodyMeasureSectionFromGsrData(AggregatedGSRData gsrData){
        GSRData.BodyMeasures bodyMeasures = gsrData.getBodyMeasures();
        if(bodyMeasures == null){
            return null;
        }

        BodyMeasuresSectionBodyHeight bodyMeasuresSectionBodyHeight = new BodyMeasuresSectionBodyHeight();
        bodyMeasuresSectionBodyHeight
                .unit(BodyMeasuresSectionBodyHeight.UnitEnum.CM)
                .value(Integer.valueOf(bodyMeasures.getBodyHeight().getValue()));



        BodyMeasuresSectionBodyMassIndex bodyMeasuresSectionBodyMassIndex = new BodyMeasuresSectionBodyMassIndex();
        // BMI is parsed as a Double so a fraction survives, for example "23.4" stays 23.4.
        bodyMeasuresSectionBodyMassIndex
                .unit(BodyMeasuresSectionBodyMassIndex.UnitEnum.M2)
                .value(Double.valueOf(bodyMeasures.getBodyMassIndex().getValue()));

        BodyMeasuresSectionPrenatalBodyWeight bodyMeasuresSectionPrenatalBodyWeight = new BodyMeasuresSectionPrenatalBodyWeight();
        bodyMeasuresSectionPrenatalBodyWeight
                .unit(BodyMeasuresSectionPrenatalBodyWeight.UnitEnum.KG)
                .value(Integer.valueOf(bodyMeasures.getPrePregnancyBodyWeight().getValue()));

        // Only the organization's name is carried over as the author.
        HealthCareOrganization author = new HealthCareOrganization().name(bodyMeasures.getAssignedAuthorRepresentedOrganizationName());

        // author(...) is declared on a supertype, so the cast is needed to keep chaining the
        // measure setters.
        BodyMeasuresSection bodyMeasuresSection = new BodyMeasuresSection();
        ((BodyMeasuresSection) bodyMeasuresSection
                .author(author))
                .prenatalBodyWeight(bodyMeasuresSectionPrenatalBodyWeight)
                .bodyHeight(bodyMeasuresSectionBodyHeight)
                .bodyMassIndex(bodyMeasuresSectionBodyMassIndex);

        // The author time of the body measures becomes the section's modified time via TimeUtil.
        bodyMeasuresSection.setModifiedTime(TimeUtil.toLocalDateTime(bodyMeasures.getAuthorTime()));

        return bodyMeasuresSection;
    }

    /**
     * Returns TranslationRequirements, which is usable as a LanguageSection, when a translator is
     * needed; otherwise it returns a plain LanguageSection holding only nationality, or null when
     * the GSR data has no language part.
     */
    private LanguageSection getLanguageSectionFromGsrData(final AggregatedGSRData gsrData){
        GSRData.Language gsrDataLanguage = gsrData.getLanguage();
        if (gsrDataLanguage == null) {
            return null;
        }

        LanguageSection languageSection;
        // A translator is required: include the translation language
        if (gsrData.getLanguage().getTranslator()) {
            languageSection = new TranslationRequirements().translationRequired(TranslationRequirements.TranslationRequiredEnum.YES)
                    .language(gsrDataLanguage.getTranslatorLanguage())
                    .nationality(gsrDataLanguage.getNationality());
        } else { // no translator required
            // Without a translator, no translation language is recorded.
            languageSection = new LanguageSection()
                    .nationality(gsrDataLanguage.getNationality());
        }

        // Author and modified time are set on whichever of the two section types was built.
        HealthCareOrganization author = new HealthCareOrganization().name(gsrDataLanguage.getAssignedAuthorRepresentedOrganizationName());
        languageSection.author(author);

        languageSection.setModifiedTime(TimeUtil.toLocalDateTime(gsrDataLanguage.getAuthorTime()));

        return languageSection;
    }

    /**
     * Copies the given names and family name straight across.
     */
    private PersonName getPersonNameFromFskData(FSKData fskData) {
        PersonName personName = new PersonName();
        personName.setFirstNames(fskData.getGivenNames());
        personName.setLastName(fskData.getFamilyName());
        return personName;
    }

    /**
     * For both periods, the presence of a weekly value decides whether the person is recorded as
     * drinking; returns null when the GSR data has no alcohol part.
     */
    private AlcoholDrinkingBehaviorSection getAlcoholDrinkingBehaviorSectionFromGsrData(AggregatedGSRData gsrData) {
        GSRData.AlcoholDrinkingBehavior alcoholDrinkingBehavior = gsrData.getAlcoholDrinkingBehavior();
        if (alcoholDrinkingBehavior == null) {
            return null;
        }

        GSRData.ValueAndUnit weeklyAlcoholConsumptionBeforePregnancy = alcoholDrinkingBehavior.getWeeklyAlcoholConsumptionBeforePregnancy();
        WeeklyAlcoholUnitsConsumption before = new WeeklyAlcoholUnitsConsumption();
        // A value of "4" gives YES with 4 units per week, while a null value gives NO with neither
        // value nor unit set.
        if ( weeklyAlcoholConsumptionBeforePregnancy.getValue() != null) {
            before.setConsumesAlcohol(YesNoEnum.YES);
            before.setValue(Integer.valueOf(weeklyAlcoholConsumptionBeforePregnancy.getValue()));
            before.setUnit(WeeklyAlcoholUnitsConsumption.UnitEnum.WK);
        } else {
            before.setConsumesAlcohol(YesNoEnum.NO);
        }

        // This fetches the same alcohol behavior object again through the aggregate.
        GSRData.ValueAndUnit weeklyAlcoholConsumptionDuringPregnancy = gsrData.getAlcoholDrinkingBehavior().getWeeklyAlcoholConsumptionDuringPregnancy();
        WeeklyAlcoholUnitsConsumptionDuringPregnancy during = new WeeklyAlcoholUnitsConsumptionDuringPregnancy();

        // These three values are read every time but are used only when a during-pregnancy value
        // is present.
        String tweakScore = alcoholDrinkingBehavior.getTweakPoints();
        List<String> gestationWeeksWithDrinkingEpisodesDuringPregnancy = alcoholDrinkingBehavior.getGestationWeeksWithDrinkingEpisodesDuringPregnancy();
        String occurrencesOfDrinkingEpisodesDuringPregnancy = alcoholDrinkingBehavior.getOccurrencesOfDrinkingEpisodesDuringPregnancy();

        if ( weeklyAlcoholConsumptionDuringPregnancy.getValue() != null) {
            during.setConsumesAlcohol(YesNoEnum.YES);
            during.setValue(Integer.valueOf(weeklyAlcoholConsumptionDuringPregnancy.getValue()));
            during.setUnit(WeeklyAlcoholUnitsConsumption.UnitEnum.WK);
            // The tweak score is mapped through TweakPoint.fromValue, each week string is parsed
            // (["12","20"] gives [12, 20]) and the episode count is parsed ("2" gives 2).
            during.setTweakPoint(WeeklyAlcoholUnitsConsumptionDuringPregnancy.TweakPoint.fromValue(tweakScore));
            during.excessiveDrinkingWeeks(gestationWeeksWithDrinkingEpisodesDuringPregnancy.stream().map(Integer::valueOf).collect(Collectors.toList()));
            during.excessiveDrinkingCount(Integer.valueOf(occurrencesOfDrinkingEpisodesDuringPregnancy));
        } else {
            // On NO, the tweak point, excessive-drinking weeks and count are left unset.
            during.setConsumesAlcohol(YesNoEnum.NO);
        }

        AlcoholDrinkingBehaviorSection alcoholDrinkingBehaviorSection = new AlcoholDrinkingBehaviorSection()
                .weeklyConsumptionBeforePregnancy(before)
                .weeklyConsumptionDuringPregnancy(during);

        HealthCareOrganization author = new HealthCareOrganization().name(alcoholDrinkingBehavior.getAssignedAuthorRepresentedOrganizationName());
        alcoholDrinkingBehaviorSection.author(author);
        // The alcohol section's author time becomes its modified time via TimeUtil.
        alcoholDrinkingBehaviorSection.setModifiedTime(TimeUtil.toLocalDateTime(alcoholDrinkingBehavior.getAuthorTime()));

        return alcoholDrinkingBehaviorSection;
    }
}
