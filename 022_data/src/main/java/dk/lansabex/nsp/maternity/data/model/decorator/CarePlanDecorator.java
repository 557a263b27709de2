package dk.lansabex.nsp.maternity.data.model.decorator;

import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;

/**
 * Class for decorating care plans
 */
public class CarePlanDecorator {

    /**
     * Decorate a CarePlan object
     *
     * @param carePlan the CarePlan to decorate
     * @return the decorated CarePlan object
     */
    public static CarePlan decorateCarePlan(CarePlan carePlan) {
        // Activities are changed in place, so the same CarePlan instance is returned, not a copy.
        carePlan.getActivities().forEach(CarePlanDecorator::setSortDate);
        return carePlan;
    }

    private static void setSortDate(Activity activity) {
        // An activity with no planned start keeps its existing sort date untouched.
        if (activity.getPlannedTime() != null && activity.getPlannedTime().getFrom() != null) {
            activity.setSortDate(activity.getPlannedTime().getFrom());
        }
    }
}
