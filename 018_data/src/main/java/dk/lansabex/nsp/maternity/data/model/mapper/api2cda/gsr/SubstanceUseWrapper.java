/*
 * Maps an API substance-use section onto the CDA other-drugs section. The shared mapper builds the
 * section, which then replaces any existing section with the same template ID or is appended if
 * none exists.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.SubstanceUseSection;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class SubstanceUseWrapper extends VersionedComponentWrapper {

    public SubstanceUseWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardSubstanceUseSection.getIdString());
    }

    public void insertComponent(SubstanceUseSection substanceUseSection, Instant editedTime, ServiceActor newAuthor) {
        // Each period, before and during pregnancy, supplies two arguments: a Boolean flag and the
        // free text. A missing period gives null for both. A present period with no answer gives a
        // null flag, so "not answered" stays distinct from false. Only YesNoEnum.TRUE yields true,
        // and every other non-null value yields false.
        POCDMT000040Component3 otherDrugsComponent = mapper.createOtherDrugsComponent(
                editedTime,
                newAuthor,
                substanceUseSection.getSubstanceUseBeforePregnancy() == null ? null :
                        substanceUseSection.getSubstanceUseBeforePregnancy().getSubstanceUse() == null ? null :
                                substanceUseSection.getSubstanceUseBeforePregnancy().getSubstanceUse().equals(YesNoEnum.TRUE),
                substanceUseSection.getSubstanceUseBeforePregnancy() == null ? null :
                        substanceUseSection.getSubstanceUseBeforePregnancy().getText(),
                substanceUseSection.getSubstanceUseDuringPregnancy() == null ? null :
                        substanceUseSection.getSubstanceUseDuringPregnancy().getSubstanceUse() == null ? null :
                                substanceUseSection.getSubstanceUseDuringPregnancy().getSubstanceUse().equals(YesNoEnum.TRUE),
                substanceUseSection.getSubstanceUseDuringPregnancy() == null ? null :
                        substanceUseSection.getSubstanceUseDuringPregnancy().getText());
        // Runs only after the component is fully built, so the document is changed only once
        // mapping has succeeded.
        replaceComponent(otherDrugsComponent);
    }
}
