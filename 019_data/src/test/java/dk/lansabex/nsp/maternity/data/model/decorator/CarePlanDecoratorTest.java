/*
 * Checks how CarePlanDecorator orders care plan activities and sets their sort date. The conducted
 * time wins over the planned start, activities with neither go last in their input order, and a
 * null care plan gives null.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.ActivityPlannedTime;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CarePlanDecoratorTest {

    /**
     * A fixed instant, so every date below is an exact offset and no assertion depends on the
     * clock.
     */
    private static final OffsetDateTime T = OffsetDateTime.of(2024, 5, 1, 10, 0, 0, 0, ZoneOffset.UTC);

    @Test
    void activitiesAreOrderedByConductedElsePlannedTime() {
        // List.of is unmodifiable, so its contents are copied into an ArrayList before the
        // decorator gets them.
        List<Activity> activities = new ArrayList<>(List.of(
                new Activity().id("planned-late").plannedTime(new ActivityPlannedTime().from(T.plusDays(20))),
                // conducted early although planned late: the conducted time counts
                new Activity().id("conducted").conductedTime(T.plusDays(1)).plannedTime(new ActivityPlannedTime().from(T.plusDays(30))),
                new Activity().id("planned-early").plannedTime(new ActivityPlannedTime().from(T.plusDays(5)))));

        CarePlan carePlan = CarePlanDecorator.decorateCarePlan(new CarePlan().activities(activities));

        // The sort keys T+1, T+5 and T+20 give this order.
        assertEquals(List.of("conducted", "planned-early", "planned-late"),
                carePlan.getActivities().stream().map(Activity::getId).collect(Collectors.toList()));
        // The sort date stored on each activity is the key it was ordered by.
        assertEquals(T.plusDays(1), carePlan.getActivities().get(0).getSortDate());
        assertEquals(T.plusDays(5), carePlan.getActivities().get(1).getSortDate());
    }

    @Test
    void activitiesWithoutTimesComeAfterTheDatedOnesInTheirOwnOrder() {
        List<Activity> activities = new ArrayList<>(List.of(new Activity().id("dated").plannedTime(new ActivityPlannedTime().from(T)),
                new Activity().id("undated-1"), new Activity().id("undated-2")));

        CarePlan carePlan = CarePlanDecorator.decorateCarePlan(new CarePlan().activities(activities));

        // Both undated activities follow the dated one and keep their input order, so the sort is
        // stable for them.
        assertEquals(List.of("dated", "undated-1", "undated-2"),
                carePlan.getActivities().stream().map(Activity::getId).collect(Collectors.toList()));
    }

    @Test
    void anActivityWithoutTimesGetsNoSortDate() {
        // A planned time without a from date still leaves nothing to sort by.
        Activity activity = new Activity().plannedTime(new ActivityPlannedTime());

        CarePlanDecorator.setSortDate(activity);

        assertNull(activity.getSortDate());
        assertNull(CarePlanDecorator.decorateCarePlan(null));
    }
}
