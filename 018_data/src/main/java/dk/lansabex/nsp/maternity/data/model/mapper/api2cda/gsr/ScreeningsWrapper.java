/*
 * Rewrites the screening section of a maternity CDA clinical document. insertComponent reads the
 * screenings already stored in the document through GSRParser and ScreeningSectionMapper, merges
 * them entry by entry with the incoming API section, and turns the merged entries into a list of
 * Screening values plus separate fetal RhD antibody arguments. These go to the inherited mapper,
 * which builds a component that replaces the old one. Each entry carries its own time and author:
 * an entry flagged dirty gets the edit time and author passed in, while every other entry keeps
 * its stored modified time and author.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.PositiveNegativeType;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.Screening;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.ScreeningType;
import dk.lansabex.nsp.maternity.GSRParser;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.mapper.gsr2datacard.ScreeningSectionMapper;
import dk.lansabex.nsp.maternity.data.model.merger.AggregatedGSRData;
import dk.lansabex.nsp.maternity.data.model.v1.DataCardAllOfScreeningsSection;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.PosNegEnum;
import dk.lansabex.nsp.maternity.data.model.v1.PositiveNegativeDeclinedScreeningWithDateSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

/**
 * Handles the screening section of one clinical document; the superclass gets the document and the
 * screening section template id, and the mapper field and replaceComponent method used below are
 * inherited from it.
 */
public class ScreeningsWrapper extends VersionedComponentWrapper {
    /**
     * Converts parsed GSR data into the same API section type the caller sends, so stored and
     * incoming entries can be compared field by field.
     */
    private ScreeningSectionMapper screeningSectionMapper = new ScreeningSectionMapper();
    /**
     * Built over the same document the superclass holds; the data card itself is parsed on each
     * insertComponent call, not in the constructor.
     */
    private GSRParser gsrParser;

    public ScreeningsWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardScreeningSection.getIdString());
        // Creating the parser here ties every later insertComponent call to this one document.
        gsrParser = new GSRParser(clinicalDocument);
    }

    /**
     * Runs four steps in a fixed order: read the stored section, merge it with screeningsSection,
     * translate the merged entries, then build and swap in the new component. editedTime and
     * newAuthor are only used for entries whose dirty flag is TRUE; clean entries take their own
     * stored time and author instead.
     */
    public void insertComponent(DataCardAllOfScreeningsSection screeningsSection, Instant editedTime, ServiceActor newAuthor) {
        // Merge existing and new screeningSection
        var existingScreeningsSection = screeningSectionMapper.fromGsr( new AggregatedGSRData(Collections.singletonList(gsrParser.parseMaternityDataCard()), null));
        // Incoming entries win only when they are non-null and dirty. For example, an incoming HIV
        // entry with dirty TRUE replaces the stored HIV entry, while an incoming Syphilis entry
        // whose dirty flag is null or FALSE is ignored and the stored one is kept.
        var mergedScreeningsSection = mergeScreeningSections(screeningsSection, existingScreeningsSection);

        // Translate merged screenings
        var translatedScreenings = translate(mergedScreeningsSection, editedTime, newAuthor);

        // Create new screenings component
        POCDMT000040Component3 plannedBirthPlaceComponent = mapper.createScreeningsComponent(
                mergedScreeningsSection.getFetalRhDAntibody() != null,
                translatedScreenings,

                (mergedScreeningsSection.getFetalRhDAntibody() == null) ? null : (Boolean.TRUE.equals(mergedScreeningsSection.getFetalRhDAntibody().getDirty())? editedTime : mergedScreeningsSection.getFetalRhDAntibody().getModifiedTime().toInstant()),
                (mergedScreeningsSection.getFetalRhDAntibody() == null) ? null : (Boolean.TRUE.equals(mergedScreeningsSection.getFetalRhDAntibody().getDirty())? newAuthor : translate(mergedScreeningsSection.getFetalRhDAntibody().getAuthor())),
                (mergedScreeningsSection.getFetalRhDAntibody() == null) ? null : translate(mergedScreeningsSection.getFetalRhDAntibody().getRhesusType()),
                (mergedScreeningsSection.getFetalRhDAntibody() == null) ? null : translate(mergedScreeningsSection.getFetalRhDAntibody().getAntiDIsoimmunizationAffectingPregnancy()));

        // The fetal RhD antibody entry is not part of the screening list: the first builder
        // argument says whether it exists, and when it is absent all four of its trailing
        // arguments are null. Its time and author follow the same dirty rule as the list entries,
        // and the built component is then handed to replaceComponent.
        replaceComponent(plannedBirthPlaceComponent);
    }

    /**
     * Maps only POSITIVE and NEGATIVE across by hand; a null input gives null.
     */
    private PositiveNegativeType translate(PosNegEnum posNegEnum) {
        if (posNegEnum == null) return null;

        switch(posNegEnum) {
            case POSITIVE: return PositiveNegativeType.POSITIVE;
            case NEGATIVE: return PositiveNegativeType.NEGATIVE;
        }

        // Reached by any constant other than the two handled above, which therefore reaches the
        // builder as null.
        return null;
    }

    /**
     * Turns a stored author organisation into the ServiceActor the CDA builder expects; with no
     * organisation the entry has a null author.
     */
    private ServiceActor translate(HealthCareOrganization healthCareOrganization) {
        if (healthCareOrganization == null) return null;

        // Passes the SOR id first and the name second.
        return new ServiceActor(healthCareOrganization.getSorId(), healthCareOrganization.getName());
    }

    /**
     * Builds one Screening per non-null entry of the merged section, skipping the fetal RhD
     * antibody, which insertComponent passes on separately. Each Screening gets a time, an author,
     * a type, a result string, an optional unit and an optional date.
     */
    private List<Screening> translate(DataCardAllOfScreeningsSection mergedScreeningsSection, Instant editedTime, ServiceActor newAuthor) {
        // Only reached when both the incoming and the stored section are null.
        if (mergedScreeningsSection == null) return null;

        // List order follows the checks below and is the same on every call, starting with
        // chlamydia and ending with vitamin D.
        var screenings = new ArrayList<Screening>();

        if (mergedScreeningsSection.getChlamydia() != null) {
            // The same rule holds in every block: a dirty entry takes editedTime and newAuthor,
            // and a clean one takes its stored modified time and author. A clean entry must
            // therefore carry a modified time, since toInstant is called on it without a null
            // check.
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getChlamydia().getDirty())? editedTime : mergedScreeningsSection.getChlamydia().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getChlamydia().getDirty())? newAuthor : translate(mergedScreeningsSection.getChlamydia().getAuthor()));
            // Result-style screenings pass the result enum's constant name as the value and no
            // unit. For example, a POSITIVE result becomes the string "POSITIVE".
            screenings.add(new Screening(instant, author, ScreeningType.CHLAMYDIA, extractName(mergedScreeningsSection.getChlamydia().getResult()), null, mergedScreeningsSection.getChlamydia().getDate()));
        }
        if (mergedScreeningsSection.getDiabetesGlycosuria() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesGlycosuria().getDirty())? editedTime : mergedScreeningsSection.getDiabetesGlycosuria().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesGlycosuria().getDirty())? newAuthor : translate(mergedScreeningsSection.getDiabetesGlycosuria().getAuthor()));
            // Numeric screenings pass the BigDecimal as text together with the entry's unit, which
            // the merge may have filled in or overwritten with "mmol/l".
            screenings.add(new Screening(instant, author, ScreeningType.GLUCOSURIA, extractValue(mergedScreeningsSection.getDiabetesGlycosuria().getValue()), mergedScreeningsSection.getDiabetesGlycosuria().getUnit(), mergedScreeningsSection.getDiabetesGlycosuria().getDate()));
        }
        if (mergedScreeningsSection.getDiabetesWeek18To20() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesWeek18To20().getDirty())? editedTime : mergedScreeningsSection.getDiabetesWeek18To20().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesWeek18To20().getDirty())? newAuthor : translate(mergedScreeningsSection.getDiabetesWeek18To20().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.DIABETES_18_20, extractValue(mergedScreeningsSection.getDiabetesWeek18To20().getValue()), mergedScreeningsSection.getDiabetesWeek18To20().getUnit(), mergedScreeningsSection.getDiabetesWeek18To20().getDate()));
        }
        if (mergedScreeningsSection.getDiabetesWeek28To30() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesWeek28To30().getDirty())? editedTime : mergedScreeningsSection.getDiabetesWeek28To30().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getDiabetesWeek28To30().getDirty())? newAuthor : translate(mergedScreeningsSection.getDiabetesWeek28To30().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.DIABETES_28_30, extractValue(mergedScreeningsSection.getDiabetesWeek28To30().getValue()), mergedScreeningsSection.getDiabetesWeek28To30().getUnit(), mergedScreeningsSection.getDiabetesWeek28To30().getDate()));
        }
        if (mergedScreeningsSection.getGonorrhea() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getGonorrhea().getDirty())? editedTime : mergedScreeningsSection.getGonorrhea().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getGonorrhea().getDirty())? newAuthor : translate(mergedScreeningsSection.getGonorrhea().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.GONORRHEA, extractName(mergedScreeningsSection.getGonorrhea().getResult()), null, mergedScreeningsSection.getGonorrhea().getDate()));
        }
        if (mergedScreeningsSection.getHemoglobinopathy() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getHemoglobinopathy().getDirty())? editedTime : mergedScreeningsSection.getHemoglobinopathy().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getHemoglobinopathy().getDirty())? newAuthor : translate(mergedScreeningsSection.getHemoglobinopathy().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.HAEMOGLOBINOPATHY, extractName(mergedScreeningsSection.getHemoglobinopathy().getResult()), null, mergedScreeningsSection.getHemoglobinopathy().getDate()));
        }
        if (mergedScreeningsSection.getHepatitisB() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getHepatitisB().getDirty())? editedTime : mergedScreeningsSection.getHepatitisB().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getHepatitisB().getDirty())? newAuthor : translate(mergedScreeningsSection.getHepatitisB().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.HEPATITIS_B, extractName(mergedScreeningsSection.getHepatitisB().getResult()), null, mergedScreeningsSection.getHepatitisB().getDate()));
        }
        if (mergedScreeningsSection.getHiv() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getHiv().getDirty())? editedTime : mergedScreeningsSection.getHiv().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getHiv().getDirty())? newAuthor : translate(mergedScreeningsSection.getHiv().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.HIV, extractName(mergedScreeningsSection.getHiv().getResult()), null, mergedScreeningsSection.getHiv().getDate()));
        }
        if (mergedScreeningsSection.getMaternalAntibody() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalAntibody().getDirty())? editedTime : mergedScreeningsSection.getMaternalAntibody().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalAntibody().getDirty())? newAuthor : translate(mergedScreeningsSection.getMaternalAntibody().getAuthor()));
            // Maternal antibody, maternal blood type and maternal RhD carry no date in the
            // Screening; only their time and author are set.
            screenings.add(new Screening(instant, author, ScreeningType.ANTIBODIES_6_10, extractName(mergedScreeningsSection.getMaternalAntibody().getIrregularBloodGroupAntibodyPresent()), null, null));
        }
        if (mergedScreeningsSection.getMaternalBloodtype() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalBloodtype().getDirty())? editedTime : mergedScreeningsSection.getMaternalBloodtype().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalBloodtype().getDirty())? newAuthor : translate(mergedScreeningsSection.getMaternalBloodtype().getAuthor()));
            // The ternaries nest from the right, so a null flag gives null, YesNoEnum.TRUE gives
            // "YES", and any other value gives "NO".
            screenings.add(new Screening(instant, author, ScreeningType.MOTHER_BLOODTYPE, (mergedScreeningsSection.getMaternalBloodtype().getBloodSampleTaken() == null) ? null : (YesNoEnum.TRUE.equals(mergedScreeningsSection.getMaternalBloodtype().getBloodSampleTaken()))? "YES" : "NO", null, null));
        }
        if (mergedScreeningsSection.getMaternalRhD() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalRhD().getDirty())? editedTime : mergedScreeningsSection.getMaternalRhD().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getMaternalRhD().getDirty())? newAuthor : translate(mergedScreeningsSection.getMaternalRhD().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.MOTHER_RHESUSTYPE, extractName(mergedScreeningsSection.getMaternalRhD().getRhesusType()), null, null));
        }
        if (mergedScreeningsSection.getMrsaSwap() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getMrsaSwap().getDirty())? editedTime : mergedScreeningsSection.getMrsaSwap().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getMrsaSwap().getDirty())? newAuthor : translate(mergedScreeningsSection.getMrsaSwap().getAuthor()));
            // MRSA uses the same yes/no mapping as the blood type entry, but unlike it, it also
            // passes the entry's date.
            screenings.add(new Screening(instant, author, ScreeningType.MRSA_INOCULATION, (mergedScreeningsSection.getMrsaSwap().getValue() == null) ? null : (YesNoEnum.TRUE.equals(mergedScreeningsSection.getMrsaSwap().getValue()))? "YES" : "NO", null, mergedScreeningsSection.getMrsaSwap().getDate()));
        }
        if (mergedScreeningsSection.getStreptococcusGroupB() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getStreptococcusGroupB().getDirty())? editedTime : mergedScreeningsSection.getStreptococcusGroupB().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getStreptococcusGroupB().getDirty())? newAuthor : translate(mergedScreeningsSection.getStreptococcusGroupB().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.B_STREPTOCOCCI, extractName(mergedScreeningsSection.getStreptococcusGroupB().getResult()), null, mergedScreeningsSection.getStreptococcusGroupB().getDate()));
        }
        if (mergedScreeningsSection.getSyphilis() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getSyphilis().getDirty())? editedTime : mergedScreeningsSection.getSyphilis().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getSyphilis().getDirty())? newAuthor : translate(mergedScreeningsSection.getSyphilis().getAuthor()));
            screenings.add(new Screening(instant, author, ScreeningType.SYPHILIS, extractName(mergedScreeningsSection.getSyphilis().getResult()), null, mergedScreeningsSection.getSyphilis().getDate()));
        }
        if (mergedScreeningsSection.getVitaminDConsumption() != null) {
            var instant = (Boolean.TRUE.equals(mergedScreeningsSection.getVitaminDConsumption().getDirty())? editedTime : mergedScreeningsSection.getVitaminDConsumption().getModifiedTime().toInstant());
            var author = (Boolean.TRUE.equals(mergedScreeningsSection.getVitaminDConsumption().getDirty())? newAuthor : translate(mergedScreeningsSection.getVitaminDConsumption().getAuthor()));
            // Vitamin D is treated as numeric, so its unit comes from the entry; the merge gives
            // it no default.
            screenings.add(new Screening(instant, author, ScreeningType.D_VITAMIN, extractValue(mergedScreeningsSection.getVitaminDConsumption().getValue()), mergedScreeningsSection.getVitaminDConsumption().getUnit(), mergedScreeningsSection.getVitaminDConsumption().getDate()));
        }

        // Never null on this path; the list is empty when the merged section has no entries other
        // than the fetal RhD antibody.
        return screenings;
    }

    /**
     * Overload for the positive/negative/declined result enum; returns the constant name, or null
     * for no result.
     */
    private String extractName(PositiveNegativeDeclinedScreeningWithDateSection.ResultEnum result) {
        return (result == null)? null : result.name();
    }

    /**
     * Uses BigDecimal.toString, which keeps the scale and may use exponent notation. For example,
     * 5.60 gives "5.60", and a value built from "1E+3" gives "1E+3".
     */
    private String extractValue(BigDecimal value) {
        return (value == null)? null : value.toString();
    }

    /**
     * Overload for PosNegEnum, used for the maternal antibody and maternal RhD fields; returns the
     * constant name, or null.
     */
    private String extractName(PosNegEnum result) {
        return (result == null)? null : result.name();
    }

    /**
     * Builds a new section field by field. The incoming entry is taken when it is non-null and
     * dirty; otherwise the stored entry is taken, even when that is null. The unit defaults below
     * change the incoming entry objects themselves, so the caller's section is modified too.
     */
    private DataCardAllOfScreeningsSection mergeScreeningSections(DataCardAllOfScreeningsSection screeningsSection, DataCardAllOfScreeningsSection existingScreeningsSection) {
        // With no stored section, the incoming section is returned unchanged, including clean
        // entries, and none of the unit defaults below are applied.
        if (existingScreeningsSection == null) return screeningsSection;
        // With no incoming section, the stored one is used as it is, so every entry keeps its
        // stored time and author.
        if (screeningsSection == null) return existingScreeningsSection;

        // Create merged screeningSection
        var mergedScreeningsSection = new DataCardAllOfScreeningsSection();

        // Add merged content
        if (screeningsSection.getChlamydia() != null && Boolean.TRUE.equals(screeningsSection.getChlamydia().getDirty()))
            mergedScreeningsSection.setChlamydia(screeningsSection.getChlamydia());
        else
            mergedScreeningsSection.setChlamydia(existingScreeningsSection.getChlamydia());
        if (screeningsSection.getDiabetesGlycosuria() != null && Boolean.TRUE.equals(screeningsSection.getDiabetesGlycosuria().getDirty())) {
            // Glycosuria keeps a unit the caller supplied and only falls back to "mmol/l" when the
            // unit is null or an empty string.
            if (screeningsSection.getDiabetesGlycosuria().getUnit() == null || screeningsSection.getDiabetesGlycosuria().getUnit().isEmpty())
                screeningsSection.getDiabetesGlycosuria().setUnit("mmol/l");
            mergedScreeningsSection.setDiabetesGlycosuria(screeningsSection.getDiabetesGlycosuria());
        } else
            mergedScreeningsSection.setDiabetesGlycosuria(existingScreeningsSection.getDiabetesGlycosuria());
        if (screeningsSection.getDiabetesWeek18To20() != null && Boolean.TRUE.equals(screeningsSection.getDiabetesWeek18To20().getDirty())) {
            // The two diabetes week entries always get "mmol/l", overwriting any unit the caller
            // sent, for example one given as "mg/dl".
            screeningsSection.getDiabetesWeek18To20().setUnit("mmol/l");
            mergedScreeningsSection.setDiabetesWeek18To20(screeningsSection.getDiabetesWeek18To20());
        } else
            mergedScreeningsSection.setDiabetesWeek18To20(existingScreeningsSection.getDiabetesWeek18To20());
        if (screeningsSection.getDiabetesWeek28To30() != null && Boolean.TRUE.equals(screeningsSection.getDiabetesWeek28To30().getDirty())) {
            screeningsSection.getDiabetesWeek28To30().setUnit("mmol/l");
            mergedScreeningsSection.setDiabetesWeek28To30(screeningsSection.getDiabetesWeek28To30());
        } else
            mergedScreeningsSection.setDiabetesWeek28To30(existingScreeningsSection.getDiabetesWeek28To30());
        // Fetal RhD antibody is merged by the same dirty rule, even though insertComponent later
        // reads it outside the screening list.
        if (screeningsSection.getFetalRhDAntibody() != null && Boolean.TRUE.equals(screeningsSection.getFetalRhDAntibody().getDirty()))
            mergedScreeningsSection.setFetalRhDAntibody(screeningsSection.getFetalRhDAntibody());
        else
            mergedScreeningsSection.setFetalRhDAntibody(existingScreeningsSection.getFetalRhDAntibody());
        if (screeningsSection.getGonorrhea() != null && Boolean.TRUE.equals(screeningsSection.getGonorrhea().getDirty()))
            mergedScreeningsSection.setGonorrhea(screeningsSection.getGonorrhea());
        else
            mergedScreeningsSection.setGonorrhea(existingScreeningsSection.getGonorrhea());
        if (screeningsSection.getHemoglobinopathy() != null && Boolean.TRUE.equals(screeningsSection.getHemoglobinopathy().getDirty()))
            mergedScreeningsSection.setHemoglobinopathy(screeningsSection.getHemoglobinopathy());
        else
            mergedScreeningsSection.setHemoglobinopathy(existingScreeningsSection.getHemoglobinopathy());
        if (screeningsSection.getHepatitisB() != null && Boolean.TRUE.equals(screeningsSection.getHepatitisB().getDirty()))
            mergedScreeningsSection.setHepatitisB(screeningsSection.getHepatitisB());
        else
            mergedScreeningsSection.setHepatitisB(existingScreeningsSection.getHepatitisB());
        if (screeningsSection.getHiv() != null && Boolean.TRUE.equals(screeningsSection.getHiv().getDirty()))
            mergedScreeningsSection.setHiv(screeningsSection.getHiv());
        else
            mergedScreeningsSection.setHiv(existingScreeningsSection.getHiv());
        if (screeningsSection.getMaternalAntibody() != null && Boolean.TRUE.equals(screeningsSection.getMaternalAntibody().getDirty()))
            mergedScreeningsSection.setMaternalAntibody(screeningsSection.getMaternalAntibody());
        else
            mergedScreeningsSection.setMaternalAntibody(existingScreeningsSection.getMaternalAntibody());
        if (screeningsSection.getMaternalBloodtype() != null && Boolean.TRUE.equals(screeningsSection.getMaternalBloodtype().getDirty()))
            mergedScreeningsSection.setMaternalBloodtype(screeningsSection.getMaternalBloodtype());
        else
            mergedScreeningsSection.setMaternalBloodtype(existingScreeningsSection.getMaternalBloodtype());
        if (screeningsSection.getMaternalRhD() != null && Boolean.TRUE.equals(screeningsSection.getMaternalRhD().getDirty()))
            mergedScreeningsSection.setMaternalRhD(screeningsSection.getMaternalRhD());
        else
            mergedScreeningsSection.setMaternalRhD(existingScreeningsSection.getMaternalRhD());
        if (screeningsSection.getMrsaSwap() != null && Boolean.TRUE.equals(screeningsSection.getMrsaSwap().getDirty()))
            mergedScreeningsSection.setMrsaSwap(screeningsSection.getMrsaSwap());
        else
            mergedScreeningsSection.setMrsaSwap(existingScreeningsSection.getMrsaSwap());
        if (screeningsSection.getStreptococcusGroupB() != null && Boolean.TRUE.equals(screeningsSection.getStreptococcusGroupB().getDirty()))
            mergedScreeningsSection.setStreptococcusGroupB(screeningsSection.getStreptococcusGroupB());
        else
            mergedScreeningsSection.setStreptococcusGroupB(existingScreeningsSection.getStreptococcusGroupB());
        if (screeningsSection.getSyphilis() != null && Boolean.TRUE.equals(screeningsSection.getSyphilis().getDirty()))
            mergedScreeningsSection.setSyphilis(screeningsSection.getSyphilis());
        else
            mergedScreeningsSection.setSyphilis(existingScreeningsSection.getSyphilis());
        if (screeningsSection.getVitaminDConsumption() != null && Boolean.TRUE.equals(screeningsSection.getVitaminDConsumption().getDirty()))
            mergedScreeningsSection.setVitaminDConsumption(screeningsSection.getVitaminDConsumption());
        else
            mergedScreeningsSection.setVitaminDConsumption(existingScreeningsSection.getVitaminDConsumption());

        // Fields not handled above stay at their defaults in the merged section, since only the
        // listed entries are copied across.
        return mergedScreeningsSection;
    }
}
