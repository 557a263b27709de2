/*
 * Orders a care plan's activities in place by a sort date, which it first derives for each
 * activity from the conducted time or else the planned start. The plan's own list is mutated and
 * the same plan is returned; a null plan or a null activity list passes through unchanged.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;

import java.util.List;

public class CarePlanDecorator {

    public static CarePlan decorateCarePlan(CarePlan carePlan) {
        if (carePlan == null) {
            return null;
        }
        List<Activity> activities = carePlan.getActivities();
        if (activities != null) {
            // Sort dates must be set before sorting, because compare reads only getSortDate.
            activities.forEach(CarePlanDecorator::setSortDate);
            // List.sort is stable, so activities without a sort date keep their original relative
            // order at the end.
            activities.sort(CarePlanDecorator::compare);
        }
        return carePlan;
    }

    /**
     * Activities without a sort date are ordered after dated ones and are equal to each other.
     */
    private static int compare(Activity a1, Activity a2) {
        if (a1.getSortDate() != null && a2.getSortDate() != null) {
            return a1.getSortDate().compareTo(a2.getSortDate());
        }
        if (a1.getSortDate() == null && a2.getSortDate() == null) {
            return 0;
        }
        return a1.getSortDate() == null ? 1 : -1;
    }

    /**
     * An activity with neither time keeps whatever sort date it already had.
     */
    public static void setSortDate(Activity activity) {
        if (activity.getConductedTime() != null) {
            activity.setSortDate(activity.getConductedTime());
            return;
        }

        if (activity.getPlannedTime() != null && activity.getPlannedTime().getFrom() != null) {
            activity.setSortDate(activity.getPlannedTime().getFrom());
        }
    }
}
