/*
 * Converts the API alcohol section into a CDA component and puts it into the wrapped document
 * under the alcohol template id. Nullable yes/no answers become three-valued Booleans, and nested
 * amounts are unwrapped to their plain values. The during-pregnancy details are flattened as well,
 * and everything is then passed to the inherited mapper's createAlcoholComponent and from there to
 * replaceComponent.
 */
package dk.lansabex.nsp.maternity.data.model.mapper.api2cda.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.ServiceActor;
import dk.lansabex.nsp.maternity.cdadefinitions.CDAComponentTemplateID;
import dk.lansabex.nsp.maternity.data.model.v1.AlcoholDrinkingBehaviorSection;
import dk.lansabex.nsp.maternity.data.model.v1.IntegerValueWithUnitEnum;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyAlcoholUnitsConsumption;
import dk.lansabex.nsp.maternity.data.model.v1.WeeklyConsumptionDuringPregnancy;
import dk.lansabex.nsp.maternity.data.model.v1.YesNoEnum;

import java.time.Instant;
import java.util.stream.Collectors;

import org.hl7.v3.ClinicalDocument;
import org.hl7.v3.POCDMT000040Component3;

public class AlcoholDrinkingBehaviourWrapper extends VersionedComponentWrapper {

    public AlcoholDrinkingBehaviourWrapper(ClinicalDocument clinicalDocument) {
        super(clinicalDocument, CDAComponentTemplateID.DKMaternityDataCardAlcoholDrinkingBehaviorSection.getIdString());
    }

    public void insertComponent(AlcoholDrinkingBehaviorSection alcoholDrinkingBehavior, Instant editedTime, ServiceActor newAuthor){

        WeeklyAlcoholUnitsConsumption consumptionBefore = alcoholDrinkingBehavior.getWeeklyConsumptionBeforePregnancy();
        // The answer has three values: null when the consumption object or its answer is missing,
        // true only for YesNoEnum.TRUE, and false for any other answer.
        Boolean useBeforePregnancy = consumptionBefore == null ? null : consumptionBefore.getConsumesAlcohol()==null ? null : consumptionBefore.getConsumesAlcohol() == YesNoEnum.TRUE;
        // useBeforePregnancy is always null when consumptionBefore is null, so this is null
        // exactly when the object is missing. Otherwise the consumption is read even when the
        // answer is no.
        IntegerValueWithUnitEnum amountBefore = consumptionBefore == null && !Boolean.TRUE.equals(useBeforePregnancy) ? null
                : consumptionBefore.getConsumption();

        WeeklyConsumptionDuringPregnancy consumptionDuring = alcoholDrinkingBehavior.getWeeklyConsumptionDuringPregnancy();
        // The same three-valued answer rule and amount rule apply as for the period before
        // pregnancy.
        Boolean useDuringPregnancy = consumptionDuring == null ? null : consumptionDuring.getConsumesAlcohol()==null ? null : consumptionDuring.getConsumesAlcohol() == YesNoEnum.TRUE;
        IntegerValueWithUnitEnum amountDuring = consumptionDuring == null && !Boolean.TRUE.equals(useDuringPregnancy) ? null
                : consumptionDuring.getConsumption();
        // The excessive-drinking count is unwrapped to an int or null. The weeks are joined with
        // commas, so weeks 12 and 14 give "12,14". The tweak points pass through their string form
        // into an Integer. With no during-pregnancy object, all three of these arguments are null.
        POCDMT000040Component3 alcoholComponent = mapper.createAlcoholComponent(
                editedTime,
                newAuthor,
                useBeforePregnancy,
                amountBefore == null ? null : amountBefore.getValue(),
                useDuringPregnancy,
                amountDuring == null ? null : amountDuring.getValue(),
                consumptionDuring== null ? null : consumptionDuring.getExcessiveDrinkingCount()==null ? null : consumptionDuring.getExcessiveDrinkingCount().intValue(),
                consumptionDuring== null ? null : String.join(",", consumptionDuring.getExcessiveDrinkingWeeks().stream().map(week-> week == null ? null : week.toString() ).collect(Collectors.toList())),
                consumptionDuring != null && consumptionDuring.getTweakPoints()!=null ? Integer.valueOf(consumptionDuring.getTweakPoints().toString()) : null
        );

        replaceComponent(alcoholComponent);
    }
}
