/*
 * Checks that ObservationDecorator turns each row's gestation age text into decimal weeks, for the
 * mother's rows and for the fetuses' rows. It also checks that the fetuses come out ordered by
 * name.
 */
package dk.lansabex.nsp.maternity.data.model.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMother;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableRows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObservationDecoratorTest {

    @Test
    void gestationAgeBecomesDecimalWeeksAndFetusesAreSortedByName() {
        ObservationTableMother mother = new ObservationTableMother();
        // Weeks and days with spaces around the plus: 12 + 3/7 = 12.4286, which is expected
        // rounded to 12.43.
        mother.getRows().add(new ObservationTableMotherRows().gestationAge("12 + 3"));
        // Weeks only, giving 20.0.
        mother.getRows().add(new ObservationTableMotherRows().gestationAge("20"));
        // A row without a gestation age, which must stay without weeks.
        mother.getRows().add(new ObservationTableMotherRows());
        // Foster 2 goes into the list before Foster 1, so the name sort has to swap them.
        ObservationTableFetuses second = new ObservationTableFetuses().name("Foster 2");
        second.getRows().add(new ObservationTableRows().gestationAge("30+6"));
        ObservationTableFetuses first = new ObservationTableFetuses().name("Foster 1");

        ObservationTable table = ObservationDecorator.decorateObservationTable(
                new ObservationTable().mother(mother).fetuses(new ArrayList<>(List.of(second, first))));

        assertEquals(12.43, mother.getRows().get(0).getWeeksIntoPregnancy());
        assertEquals(20.0, mother.getRows().get(1).getWeeksIntoPregnancy());
        assertNull(mother.getRows().get(2).getWeeksIntoPregnancy());
        assertEquals("Foster 1", table.getFetuses().get(0).getName());
        // 30 + 6/7 = 30.857, expected as 30.86; the rows moved with their fetus when the list was
        // sorted.
        assertEquals(30.86, table.getFetuses().get(1).getRows().get(0).getWeeksIntoPregnancy());
    }
}
