/*
 * Builds the term calculation component from the expected delivery section and puts it into the
 * wrapped document. Values of the nested last-period object are read with a null check at each
 * level. The section's remarks and the certainty are added, and the component then replaces the
 * matching one through replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;

import java.time.Instant;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class ExpectedDateOfDeliveryWrapper extends VersionedComponentWrapper {

    public ExpectedDateOfDeliveryWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardExpectedDateOfDeliverySection.getIdString());
    }

    public void insertComponent(ExpectedDateOfDeliverySection expectedDateOfDeliverySection, Instant editedTime, ServiceActor newAuthor){
        // When this last-period object is absent, every argument derived from it is null, while
        // the remarks still come from the outer section.
        ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod fromLastPeriod = expectedDateOfDeliverySection.getExpectedDateOfDeliveryFromLastPeriod();
        // The cycle minimum and maximum are read on their own, so a cycle with only a minimum
        // passes that value and null for the maximum. The certainty has three values: null when
        // missing, true only for CERTAIN, and false for any other constant.
        POCDMT000040Component3 termCalculationComponent = mapper.createTermCalculationComponent(
                editedTime,
                newAuthor,
                fromLastPeriod == null ? null : fromLastPeriod.getLastPeriod(),
                fromLastPeriod == null ? null : fromLastPeriod.getMenstrualCycle() == null ? null : fromLastPeriod.getMenstrualCycle().getMin() == null ? null : fromLastPeriod.getMenstrualCycle().getMin().getValue(),
                fromLastPeriod == null ? null : fromLastPeriod.getMenstrualCycle() == null ? null : fromLastPeriod.getMenstrualCycle().getMax() == null ? null : fromLastPeriod.getMenstrualCycle().getMax().getValue(),
                fromLastPeriod == null ? null : fromLastPeriod.getExpectedDateOfDelivery(),
                expectedDateOfDeliverySection.getRemarks(),
                fromLastPeriod == null ? null : fromLastPeriod.getCertainty() == null ? null :  ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod.CertaintyEnum.CERTAIN.equals(fromLastPeriod.getCertainty())
        );

        replaceComponent(termCalculationComponent);
    }
}
