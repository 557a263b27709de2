/*
 * Maps the child's partner section into a CDA component of the wrapped document. The identifier is
 * cleaned and the name is converted through DataMapperHelper.toName before replaceComponent is
 * called.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.mapper.api2cda.DataMapperHelper;
import dk.lansabex.nsp.maternity.data.model.v1.ChildPartnerSection;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class ChildPartnerWrapper extends VersionedComponentWrapper {

    public ChildPartnerWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardChildPartnerSection.getIdString());
    }

    public void insertComponent(ChildPartnerSection childPartnerSection, Instant editedTime, ServiceActor newAuthor){
        String partnerIdentifier = childPartnerSection.getIdentifier();
        // A blank identifier such as "   " becomes null, so only a non-blank string reaches
        // createFatherComponent. Non-blank values are passed untrimmed.
        if(partnerIdentifier!= null && partnerIdentifier.trim().isEmpty()) partnerIdentifier = null;

        POCDMT000040Component3 languageComponent = mapper.createFatherComponent(
                editedTime,
                newAuthor,
                partnerIdentifier,

                DataMapperHelper.toName(childPartnerSection.getName()));

        replaceComponent(languageComponent);
    }
}
