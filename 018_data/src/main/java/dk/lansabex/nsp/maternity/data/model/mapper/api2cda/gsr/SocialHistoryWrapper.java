/*
 * Turns an API social history section into the CDA social conditions section of a clinical
 * document. The new section replaces any section that already has the same template ID, or is
 * appended if there is none. insertComponent first converts the two enum fields to generator
 * types. It then has the shared mapper build the component with the edit time and author, and
 * hands it to the inherited replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.HousingStatusType;
import dk.lansabex.nsp.cdagenerator.maternity.gsr.MaritalStatusType;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.SocialHistorySection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class SocialHistoryWrapper extends VersionedComponentWrapper{

    public SocialHistoryWrapper(ClinicalDocument clinicalDocument) {
        // Only the section template ID is passed, so parentTemplateId stays null and the top-level
        // replaceComponent overload is the one used here.
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardSocialConditionsSection.getIdString());
    }

    public void insertComponent(SocialHistorySection socialHistorySection, Instant editedTime, ServiceActor newAuthor) {
        POCDMT000040Component3 socialConditionsComponent = mapper.createSocialConditionsComponent(
                editedTime,
                newAuthor,
                translate(socialHistorySection.getMaritalOrPartnershipStatus()),
                translate(socialHistorySection.getLivingConditions()));
        replaceComponent(socialConditionsComponent);
    }

    /**
     * A null living condition stays null, and PARTNERSHIP maps to COHABITAT. Any enum constant not
     * listed here throws rather than being dropped.
     */
    private HousingStatusType translate(SocialHistorySection.LivingConditionsEnum livingConditions) {
        if (livingConditions == null) {
            return null;
        }
        switch (livingConditions) {
            case SINGLE:
                return HousingStatusType.SINGLE;
            case PARTNERSHIP:
                return HousingStatusType.COHABITAT;
            default:
                throw new IllegalArgumentException("Unknown living condition status " + livingConditions);
        }
    }

    /**
     * Null passes through as null. SINGLE becomes UNMARRIED and WIDOWED becomes WIDOW, while the
     * other three keep their names. Any unlisted constant throws IllegalArgumentException, so a
     * value added to the API enum needs a case here.
     */
    private MaritalStatusType translate(SocialHistorySection.MaritalOrPartnershipStatusEnum maritalOrPartnershipStatus) {
        if (maritalOrPartnershipStatus == null){
            return null;
        }
        switch (maritalOrPartnershipStatus) {
            case SINGLE:
                return MaritalStatusType.UNMARRIED;
            case SEPARATED:
                return MaritalStatusType.SEPARATED;
            case DIVORCED:
                return MaritalStatusType.DIVORCED;
            case MARRIED:
                return MaritalStatusType.MARRIED;
            case WIDOWED:
                return MaritalStatusType.WIDOW;
            default:
                throw new IllegalArgumentException("Unknown marital status " + maritalOrPartnershipStatus);
        }
    }
}
