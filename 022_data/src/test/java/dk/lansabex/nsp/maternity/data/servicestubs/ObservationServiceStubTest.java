/*
 * Tests the observation service stub through its service interface. Before each test, a request
 * for the stub patient is bound to the current thread. Each of the first two tests saves regular
 * or ultrasound observations for one activity, reads the matching table back, and checks values,
 * units and text formatting in the mother rows and the fetus rows. The last test checks that a
 * regular save without an activity id is rejected, and that a patient with nothing saved gets null
 * tables and an empty list.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.lansabex.nsp.maternity.data.StubConstants;
import dk.lansabex.nsp.maternity.data.model.v1.FetusPresentation;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTableRows;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestBloodPressure;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableMotherRows;
import dk.lansabex.nsp.maternity.data.model.v1.ScanningObservationTableRows;
import dk.lansabex.nsp.maternity.data.service.ObservationService;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ObservationServiceStubTest {

    private static final String CPR = StubConstants.getCpr();
    private static final String EPISODE = StubConstants.getEpisodeOfCareIds()[0];

    /**
     * JUnit creates a new test instance for each test method, so each test calls a fresh stub
     * object.
     */
    private final ObservationService service = new ObservationServiceStub();

    @BeforeEach
    void request() throws Exception {
        // Only the request half of the filter runs, so this binding stays on the thread until a
        // later call replaces it, as the third test does.
        StubTestSupport.requestForPatient(CPR);
    }

    @Test
    void savedRegularObservationsAreTabledPerActivity() throws Exception {
        // The activity id "7" is the key that ties this save to the rows the test looks up later,
        // in both the mother table and the fetus table.
        service.createRegulars(CPR, EPISODE, "sor", new SaveRegularObservationsRequest()
                .activityId("7")
                .pubismeasurement(new BigDecimal("20.5"))
                .bloodPressure(new SaveRegularObservationsRequestBloodPressure().systolic(120).diastolic(80))
                .urine(List.of("+A", "+L"))
                .fetuses(List.of(new SaveRegularObservationsRequestFetuses().id("Foster 1")
                        .fetusPresentation(FetusPresentation.H)
                        .fetusWeightEstimate(new BigDecimal("2000"))
                        .fetusActivity(List.of("+liv", "+hjertelyd")))));

        ObservationTable table = service.getClinicalObservationTable("web", EPISODE, "sor", CPR);

        // The row is picked by activity id rather than by position; orElseThrow fails the test
        // when no row has that id.
        ObservationTableMotherRows mother = table.getMother().getRows().stream()
                .filter(row -> "7".equals(row.getActivityId())).findFirst().orElseThrow();
        // The saved number comes back unchanged as the value, and the test expects the unit "cm"
        // with it.
        assertEquals(new BigDecimal("20.5"), mother.getPubismeasurement().getValue());
        assertEquals("cm", mother.getPubismeasurement().getUnit());
        // Systolic and diastolic are expected joined by a slash, so 120 and 80 become "120/80".
        assertEquals("120/80", mother.getBloodPressure());
        // The urine list is expected joined with a comma and a space: ["+A", "+L"] becomes "+A,
        // +L".
        assertEquals("+A, +L", mother.getUrine());
        // The fetus is found by the name matching the id it was saved under, "Foster 1". Its rows
        // are then flattened and filtered by the same activity id.
        ObservationTableRows fetus = table.getFetuses().stream().filter(f -> "Foster 1".equals(f.getName()))
                .flatMap(f -> f.getRows().stream()).filter(row -> "7".equals(row.getActivityId()))
                .findFirst().orElseThrow();
        // The presentation enum comes back as its text, so FetusPresentation.H is read as "H".
        assertEquals("H", fetus.getFetusPresentation());
        // Fetus activity stays a list in order, unlike urine, which is flattened to one string.
        assertEquals(List.of("+liv", "+hjertelyd"), fetus.getFetusActivity());
        assertEquals(new BigDecimal("2000"), fetus.getFetusWeightEstimate().getValue());
        // the decorator has run on the table
        assertEquals(20.57, mother.getWeeksIntoPregnancy());
    }

    @Test
    void savedScansAreTabledPerActivity() throws Exception {
        // A different activity id, "8", is used here, so the scan rows can be told apart from the
        // regular rows.
        service.createScans(CPR, EPISODE, "sor", new SaveUltrasoundObservationsRequest()
                .activityId("8")
                .cervix(new BigDecimal("3.5"))
                .flow(SaveUltrasoundObservationsRequest.FlowEnum.NORMAL)
                .fetuses(List.of(new SaveUltrasoundObservationsRequestFetuses().id("Foster 1")
                        .ulWeight(new BigDecimal("1500"))
                        .weightDeviation("10")
                        .fetusPresentation(FetusPresentation.UK))));

        ScanningObservationTable table = service.getUltrasoundObservationTable("web", EPISODE, "sor", CPR);

        // This takes the first mother row by position, so the next assertion also checks that the
        // row belongs to activity "8".
        ScanningObservationTableMotherRows mother = table.getMother().getRows().get(0);
        assertEquals("8", mother.getActivityId());
        assertEquals(new BigDecimal("3.5"), mother.getCervix().getValue());
        assertEquals("cm", mother.getCervix().getUnit());
        // FlowEnum.NORMAL is expected in the table as the lowercase text "normal".
        assertEquals("normal", mother.getFlow());
        ScanningObservationTableRows fetus = table.getFetuses().stream().filter(f -> "Foster 1".equals(f.getName()))
                .flatMap(f -> f.getRows().stream()).filter(row -> "8".equals(row.getActivityId()))
                .findFirst().orElseThrow();
        assertEquals(new BigDecimal("1500"), fetus.getUlWeight().getValue());
        // Ultrasound weight carries the unit "g", while cervix carries "cm".
        assertEquals("g", fetus.getUlWeight().getUnit());
        // Weight deviation is expected back as the same text "10", not as a number.
        assertEquals("10", fetus.getWeightDeviation().getValue());
        assertEquals("UK", fetus.getFetusPresentation());
    }

    @Test
    void regularObservationsNeedAnActivityAndUnknownPatientsHaveNoTables() throws Exception {
        // A request with only a weight and no activity id must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.createRegulars(CPR, EPISODE, "sor",
                new SaveRegularObservationsRequest().weight(BigDecimal.TEN)));

        // The thread is rebound so that its patient header matches the other CPR passed to the
        // getters below.
        StubTestSupport.requestForPatient("0202020202");
        // A patient with nothing saved gets null rather than an empty table, for both the clinical
        // table and the ultrasound table.
        assertNull(service.getClinicalObservationTable("web", EPISODE, "sor", "0202020202"));
        assertNull(service.getUltrasoundObservationTable("web", EPISODE, "sor", "0202020202"));
        // With this request bound, list() is expected to return an empty collection.
        assertTrue(service.list().isEmpty());
    }
}
