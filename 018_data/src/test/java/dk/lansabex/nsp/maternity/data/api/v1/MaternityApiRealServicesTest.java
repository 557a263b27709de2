/*
 * Runs MaternityApiImpl end to end against GMS, SORES and STS HTTP servers that the test starts on
 * localhost, once through a web-facade Spring context and once through an app-facade context.
 * start copies the default configuration, points the three service URLs at those servers, stores
 * the copy in a temporary file and names that file in a system property before either context is
 * built. Each web call goes through asMidwife: it opens a request carrying the organisation,
 * patient and platform headers, then runs the call inside PlainLoginFilter. App calls open a
 * request with a bearer JWT and call the app resource directly. The shared RequestContext is
 * closed after every test; contexts and servers are stopped once, after all tests.
 */
package dk.lansabex.nsp.maternity.data.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import dk.itst.oiosaml.sp.PlainLoginFilter;
import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.data.model.v1.Activity;
import dk.lansabex.nsp.maternity.data.model.v1.AllergiesSection;
import dk.lansabex.nsp.maternity.data.model.v1.CarePlan;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySection;
import dk.lansabex.nsp.maternity.data.model.v1.ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod;
import dk.lansabex.nsp.maternity.data.model.v1.FetusPresentation;
import dk.lansabex.nsp.maternity.data.model.v1.HealthCareOrganization;
import dk.lansabex.nsp.maternity.data.model.v1.Note;
import dk.lansabex.nsp.maternity.data.model.v1.ObservationTable;
import dk.lansabex.nsp.maternity.data.model.v1.PrimaryPlannedBirthPlaceSection;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestBloodPressure;
import dk.lansabex.nsp.maternity.data.model.v1.SaveRegularObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequest;
import dk.lansabex.nsp.maternity.data.model.v1.SaveUltrasoundObservationsRequestFetuses;
import dk.lansabex.nsp.maternity.facade.common.exception.ProblemDetailsException;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.RequestContext;
import dk.lansabex.stubs.gms.GmsServer;
import dk.lansabex.stubs.sores.SoresServer;
import dk.lansabex.stubs.sts.StsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The maternity API (MaternityApiImpl) on the real data services, against the GMS, SORES and STS
 * stand-ins: as the web facade serves a midwife of Jordemoderkonsultationen Nordby (DGWS, her ID
 * card from the login stand-in), and as the app facade serves a citizen (IDWS, a bearer JWT).
 */
class MaternityApiRealServicesTest {

    /**
     * Sent as the X-NSP-GM-Organization-Sor header and as the organisation argument of every web
     * call. Each patient constant below is a separate identifier, so tests that create cards for
     * different patients do not see each other's episodes.
     */
    static final String MIDWIFE_SOR = "6071000016008";
    static final String ANNE = "2105901234";
    static final String BIRGIT = "1203921234";
    static final String KAREN = "0101010101";
    static final String SOFIE = "0707071234";

    /**
     * Static because they are built once in start and shared by every test; stop tears them down
     * in the reverse order of their dependence.
     */
    private static GmsServer gms;
    private static SoresServer sores;
    private static StsServer sts;
    private static ClassPathXmlApplicationContext webServices;
    private static ClassPathXmlApplicationContext appServices;
    private static MaternityApiImpl web;
    private static MaternityApiImpl app;
    private static PlainLoginFilter login;
    /**
     * Per test instance; request(...) opens a request on it and endRequest closes it after each
     * test.
     */
    private final RequestContext requestContext = new RequestContext();

    @BeforeAll
    static void start(@org.junit.jupiter.api.io.TempDir Path directory) throws Exception {
        // Each service URL below is built from getPort(), so the configuration follows whatever
        // port each server ended up on.
        gms = GmsServer.fromDataFiles(null, null).start(0, "/gms");
        sores = SoresServer.fromDataFile(null).start(0, "/sores");
        sts = new StsServer().start(0, "/sts");
        Properties settings = new Properties();
        // Starts from the shipped default resource so all other settings keep their normal values;
        // if the resource were missing, in would be null and Properties.load would fail with a
        // NullPointerException.
        try (InputStream in = AppConfiguration.class.getClassLoader().getResourceAsStream(AppConfiguration.DEFAULT_RESOURCE)) {
            settings.load(in);
        }
        // Only these three URLs and the institution owners are overridden; both facades read the
        // same file.
        settings.setProperty("maternityServiceUrl", "http://localhost:" + gms.getPort() + "/gms");
        settings.setProperty("soresUrl", "http://localhost:" + sores.getPort() + "/sores");
        settings.setProperty("sosiStsUrl", "http://localhost:" + sts.getPort() + "/sts");
        // This SOR is the institution owner that the mapper test gives the midwife's clinic, which
        // makes the midwife's plans count as the current user's.
        settings.setProperty("regionInstitutionOwners", "6011000016008");
        Path file = directory.resolve("maternity.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.store(out, null);
        }
        // Must be set before the contexts below are built so that configuration read while they
        // start comes from the temporary file.
        System.setProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY, file.toString());
        // The two contexts differ only in their XML, giving one resource that serves the web
        // facade (DGWS) and one that serves the app (IDWS).
        webServices = new ClassPathXmlApplicationContext("web-data-services.xml");
        appServices = new ClassPathXmlApplicationContext("app-data-services.xml");
        web = resource(webServices);
        app = resource(appServices);
        // init(null) prepares the login filter once; asMidwife then reuses it for every web call.
        login = new PlainLoginFilter();
        login.init(null);
    }

    /**
     * Builds a resource without a servlet container: the mocked ServletContext answers the
     * APPLICATION_CONTEXT_WEB_FACADE attribute with the given context. The stub has to be in place
     * before injectSpringDependencies runs, because that is where the resource finds its services.
     */
    private static MaternityApiImpl resource(ClassPathXmlApplicationContext services) {
        MaternityApiImpl resource = new MaternityApiImpl();
        resource.servletContext = mock(ServletContext.class);
        when(resource.servletContext.getAttribute("APPLICATION_CONTEXT_WEB_FACADE")).thenReturn(services);
        resource.injectSpringDependencies();
        return resource;
    }

    @AfterAll
    static void stop() {
        // Contexts close before the servers they call; clearing the property keeps the temporary
        // file from leaking into later test classes.
        webServices.close();
        appServices.close();
        gms.stop();
        sores.stop();
        sts.stop();
        System.clearProperty(AppConfiguration.CONFIGURATION_FILE_PROPERTY);
    }

    @AfterEach
    void endRequest() throws Exception {
        // The two-argument filter is the response side of RequestContext; it ends the request
        // opened by request(...), including one left open by a failed assertion.
        requestContext.filter(null, null);
    }

    /** Serves one call as the web facade does: the request's headers, the signed-in midwife. */
    private <T> T asMidwife(String patient, String breakTheGlass, Supplier<T> call) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the break-the-glass header may
        // have to be added.
        Map<String, String> headers = new HashMap<>(Map.of("X-NSP-GM-Organization-Sor", MIDWIFE_SOR,
                "X-NSP-GM-Patient-Identifier", patient, "X-NSP-GM-Platform", "web"));
        // The header is sent only when a reason is given, so a null reason gives an ordinary
        // request.
        if (breakTheGlass != null) {
            headers.put("X-NSP-GM-Break-The-Glass-Reason", breakTheGlass);
        }
        request(headers);
        HttpServletRequest httpRequest = mock(HttpServletRequest.class);
        when(httpRequest.getSession()).thenReturn(mock(HttpSession.class));
        Object[] result = new Object[1];
        // The call runs as the filter chain, so it sees the signed-in midwife; the one-element
        // array carries its result out of the lambda. If the filter never calls the chain, the
        // result stays null. Runtime exceptions from the call, such as ProblemDetailsException,
        // come out of asMidwife unchanged, which the assertThrows checks depend on.
        login.doFilter(httpRequest, null, (req, res) -> result[0] = call.get());
        @SuppressWarnings("unchecked")
        T answer = (T) result[0];
        return answer;
    }

    /**
     * Shorthand for the common case with no break-the-glass reason.
     */
    private <T> T asMidwife(String patient, Supplier<T> call) throws Exception {
        return asMidwife(patient, null, call);
    }

    /**
     * Opens a request whose header lookups are answered from the map; any header not in the map
     * reads as null.
     */
    private void request(Map<String, String> headers) throws Exception {
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getHeaderString(anyString())).thenAnswer(invocation -> headers.get(invocation.<String>getArgument(0)));
        UriInfo uriInfo = mock(UriInfo.class);
        // Fixed base URI, so anything the resource derives from it does not depend on a real
        // server address.
        when(uriInfo.getBaseUri()).thenReturn(URI.create("http://localhost/web/"));
        when(request.getUriInfo()).thenReturn(uriInfo);
        requestContext.filter(request);
    }

    private static Activity activity(CarePlan carePlan, String title) {
        // Returns the first activity with exactly this title and throws NoSuchElementException
        // when none matches; title.equals tolerates activities without a title.
        return carePlan.getActivities().stream().filter(a -> title.equals(a.getTitle())).findFirst().orElseThrow();
    }

    @Test
    void aPregnancyThroughEveryEndpoint() throws Exception {
        // A new card starts at version "0", and its personal data and general practitioner are
        // filled from the services, not from the request.
        DataCard created = asMidwife(ANNE, () -> web.createDataCard("web", null, null, MIDWIFE_SOR, null, ANNE));
        String episode = created.getEpisodeOfCareIdentifier();
        assertEquals(DataCard.DocumentStatusEnum.ACTIVE, created.getDocumentStatus());
        assertEquals("0", created.getVersion());
        assertEquals("Testesen", created.getPersonalDataSection().getName().getLastName());
        assertEquals("Lægerne i Sydby", created.getPersonalDataSection().getGeneralPractitioner().getName());
        assertEquals(List.of(episode), asMidwife(ANNE, () -> web.getDataCards("web", null, null, MIDWIFE_SOR, null, ANNE))
                .stream().map(DataCard::getEpisodeOfCareIdentifier).collect(Collectors.toList()));

        // The last period and the planned birth place make the GMS create the own doctor's and
        // the birth place's care plans from their templates.
        DataCard card = asMidwife(ANNE, () -> web.getDataCard(episode, "web", null, null, MIDWIFE_SOR, null, ANNE));
        // Ten weeks back, so dates planned from the period fall near today; for example the neck
        // fold scan at 11 weeks lands about one week from now.
        LocalDate lastPeriod = LocalDate.now().minusWeeks(10);
        // Each changed section is flagged dirty(true) when it is set on the card read back.
        card.expectedDateOfDeliverySection(new ExpectedDateOfDeliverySection().dirty(true)
                        .expectedDateOfDeliveryFromLastPeriod(new ExpectedDateOfDeliverySectionAllOfExpectedDateOfDeliveryFromLastPeriod().lastPeriod(lastPeriod)))
                .allergiesSection(new AllergiesSection().dirty(true).allergiesOfMother("Penicillin")
                        .allergicPredispositionOfChild(AllergiesSection.AllergicPredispositionOfChildEnum.SINGLEPREDISPOSITION))
                .primaryPlannedBirthPlaceSection(new PrimaryPlannedBirthPlaceSection().dirty(true)
                        .primaryPlannedBirthPlace(new HealthCareOrganization().sorId("6081000016008").name("Obstetrisk Ambulatorium Nordby Sygehus")));
        // The update passes version "0", which matches the card read, and the stored card comes
        // back as version "1".
        DataCard updated = asMidwife(ANNE, () -> web.updateDataCard(card.getDocumentUniqueId(), "0", episode, "web", null, null, MIDWIFE_SOR, null, ANNE, card));
        assertEquals("1", updated.getVersion());
        assertEquals("Penicillin", updated.getAllergiesSection().getAllergiesOfMother());
        assertEquals(AllergiesSection.AllergicPredispositionOfChildEnum.SINGLEPREDISPOSITION, updated.getAllergiesSection().getAllergicPredispositionOfChild());
        assertEquals(lastPeriod, updated.getExpectedDateOfDeliverySection().getExpectedDateOfDeliveryFromLastPeriod().getLastPeriod());
        assertEquals("6081000016008", updated.getPrimaryPlannedBirthPlaceSection().getPrimaryPlannedBirthPlace().getSorId());

        // An update made on the version read before is refused and changes nothing.
        card.getAllergiesSection().allergiesOfMother("Pollen");
        // card still claims version "0" while the store is at "1", so this second update is
        // rejected.
        ProblemDetailsException stale = assertThrows(ProblemDetailsException.class, () -> asMidwife(ANNE,
                () -> web.updateDataCard(card.getDocumentUniqueId(), "0", episode, "web", null, null, MIDWIFE_SOR, null, ANNE, card)));
        // The conflict surfaces as status 500, and the re-read below proves the stored allergy
        // value was not overwritten.
        assertEquals(500, stale.getDetails().getStatus());
        assertEquals("Penicillin", asMidwife(ANNE, () -> web.getDataCard(episode, "web", null, null, MIDWIFE_SOR, null, ANNE))
                .getAllergiesSection().getAllergiesOfMother());

        // The midwife's own care plan is the region's (her institution owner); the doctor's is another's.
        CarePlan carePlan = asMidwife(ANNE, () -> web.getCarePlan(episode, "web", null, MIDWIFE_SOR, null, ANNE, null));
        Activity scan = activity(carePlan, "Nakkefoldsscanning");
        // Planned from the last period plus 11 weeks; only the date is compared, so the time of
        // day does not matter.
        assertEquals(lastPeriod.plusWeeks(11), scan.getPlannedTime().getFrom().toLocalDate());
        assertEquals(Activity.OwnershipEnum.CURRENTUSER, scan.getOwnership());
        assertEquals(Activity.OwnershipEnum.OTHERUSER, activity(carePlan, "1. graviditetsundersøgelse hos egen læge").getOwnership());
        carePlan.setDescription("Tæt opfølgning");
        // The new activity has no id; the saved plan assigns one, which later lets notes be
        // attached to it.
        carePlan.getActivities().add(new Activity().title("Samtale om fødslen").status(Activity.StatusEnum.PLANNED));
        CarePlan savedPlan = asMidwife(ANNE, () -> web.updateCarePlan(carePlan.getId(), carePlan.getVersion().toString(), "web", null, null, MIDWIFE_SOR, null, ANNE, carePlan));
        assertEquals("Tæt opfølgning", savedPlan.getDescription());
        // One save of a plan read at version 0 gives version 1.
        assertEquals(1, savedPlan.getVersion().intValue());
        String talk = activity(savedPlan, "Samtale om fødslen").getId();
        assertNotNull(talk);

        // Observations must name an activity of the plan, here the consultation from the template.
        String consultation = activity(savedPlan, "Jordemoderkonsultation").getId();
        asMidwife(ANNE, () -> {
            web.createRegularObservations(episode, "web", null, null, MIDWIFE_SOR, null, ANNE, new SaveRegularObservationsRequest()
                    .activityId(consultation).date(OffsetDateTime.now()).weight(new BigDecimal("72.5"))
                    .bloodPressure(new SaveRegularObservationsRequestBloodPressure().systolic(120).diastolic(80)));
            web.createUltrasoundObservations(episode, "web", null, null, MIDWIFE_SOR, null, ANNE, new SaveUltrasoundObservationsRequest()
                    .activityId(scan.getId()).date(OffsetDateTime.now()).cervix(new BigDecimal("3.5"))
                    .fetuses(List.of(new SaveUltrasoundObservationsRequestFetuses().id("1").ulWeight(new BigDecimal("450")))));
            return null;
        });
        // Row 0 holds the weight just saved; the table is fetched again for each check, so every
        // assertion reads stored data.
        assertEquals(new BigDecimal("72.5"), asMidwife(ANNE, () -> web.getClinicalObservationTable("web", episode, null, null, MIDWIFE_SOR, null, ANNE))
                .getMother().getRows().get(0).getWeight().getValue());
        // Systolic and diastolic come back joined as one "120/80" string.
        assertEquals("120/80", asMidwife(ANNE, () -> web.getClinicalObservationTable("web", episode, null, null, MIDWIFE_SOR, null, ANNE))
                .getMother().getRows().get(0).getBloodPressure());
        // compareTo rather than equals, because BigDecimal.equals also compares scale and the
        // stored value may come back as, say, 3.50.
        assertEquals(0, new BigDecimal("3.5").compareTo(asMidwife(ANNE, () -> web.getUltrasoundObservationTable("web", episode, null, null, MIDWIFE_SOR, null, ANNE))
                .getMother().getRows().get(0).getCervix().getValue()));

        String malformationScan = activity(savedPlan, "Misdannelsesscanning").getId();
        // A note is edited under the id createNote answered; the added activity takes notes too.
        Note note = asMidwife(ANNE, () -> web.createNote(episode, malformationScan, "web", null, MIDWIFE_SOR, null, ANNE, new Note().content("Alt vel")));
        asMidwife(ANNE, () -> web.createNote(episode, talk, "web", null, MIDWIFE_SOR, null, ANNE, new Note().content("Ønsker fødekar")));
        asMidwife(ANNE, () -> web.updateNote(note.getDocumentUniqueId(), episode, "web", null, null, MIDWIFE_SOR, null, ANNE, note.content("Alt vel, ny tid")));
        List<Note> notes = asMidwife(ANNE, () -> web.getNotes(episode, "web", null, null, MIDWIFE_SOR, null, ANNE));
        // Contents are sorted before comparing, so the check does not depend on the order in which
        // getNotes returns them.
        assertEquals(List.of("Alt vel, ny tid", "Ønsker fødekar"), notes.stream().map(Note::getContent).sorted().collect(Collectors.toList()));
        // Adding a note to the malformation scan activity is what moves it to FINISHED.
        assertEquals(Activity.StatusEnum.FINISHED, activity(asMidwife(ANNE, () -> web.getCarePlan(episode, "web", null, MIDWIFE_SOR, null, ANNE, null)),
                "Misdannelsesscanning").getStatus());

        // The citizen reads her own card through the app facade (IDWS).
        request(Map.of("X-NSP-GM-Patient-Identifier", ANNE, "X-NSP-GM-Platform", "ios",
                "Authorization", "Bearer " + JWT.create().withSubject(ANNE).sign(Algorithm.HMAC256("app-secret"))));
        // This call bypasses asMidwife and the login filter; the only identity is the JWT whose
        // subject is the patient.
        assertEquals("Penicillin", app.getDataCard(episode, "ios", null, null, null, null, ANNE).getAllergiesSection().getAllergiesOfMother());

        asMidwife(ANNE, () -> {
            // Closing returns nothing, so the lambda returns null to fit Supplier.
            web.closeDataCard(episode, "web", null, null, MIDWIFE_SOR, null, ANNE);
            return null;
        });
        DataCard closed = asMidwife(ANNE, () -> web.getDataCard(episode, "web", null, null, MIDWIFE_SOR, null, ANNE));
        // A closed card keeps its episode and gains a close time.
        assertEquals(DataCard.DocumentStatusEnum.CLOSED, closed.getDocumentStatus());
        assertNotNull(closed.getCloseDateTime());
    }

    @Test
    void regularObservationsBelongToAnActivityOfTheCarePlanAndUrineAloneMakesARow() throws Exception {
        // Starts with a new card for a patient no other test uses, then adds a consultation
        // activity so observations have something to belong to.
        String episode = asMidwife(SOFIE, () -> web.createDataCard("web", null, null, MIDWIFE_SOR, null, SOFIE)).getEpisodeOfCareIdentifier();
        CarePlan carePlan = asMidwife(SOFIE, () -> web.getCarePlan(episode, "web", null, MIDWIFE_SOR, null, SOFIE, null));
        carePlan.getActivities().add(new Activity().title("Jordemoderkonsultation").status(Activity.StatusEnum.PLANNED));
        String consultation = activity(asMidwife(SOFIE, () -> web.updateCarePlan(carePlan.getId(), carePlan.getVersion().toString(),
                "web", null, null, MIDWIFE_SOR, null, SOFIE, carePlan)), "Jordemoderkonsultation").getId();

        // An activity id that is not in the plan is refused with 400 before anything is stored.
        ProblemDetailsException unknown = assertThrows(ProblemDetailsException.class, () -> asMidwife(SOFIE, () -> {
            web.createRegularObservations(episode, "web", null, null, MIDWIFE_SOR, null, SOFIE, new SaveRegularObservationsRequest()
                    .activityId("no-such-activity").date(OffsetDateTime.now()).weight(new BigDecimal("60")));
            return null;
        }));
        assertEquals(400, unknown.getDetails().getStatus());

        // Three documents for the same activity one hour apart: urine only, then fetus activity
        // only, then weight with fetus presentation.
        asMidwife(SOFIE, () -> {
            web.createRegularObservations(episode, "web", null, null, MIDWIFE_SOR, null, SOFIE, new SaveRegularObservationsRequest()
                    .activityId(consultation).date(OffsetDateTime.now().minusHours(2)).urine(List.of("spor A")));
            web.createRegularObservations(episode, "web", null, null, MIDWIFE_SOR, null, SOFIE, new SaveRegularObservationsRequest()
                    .activityId(consultation).date(OffsetDateTime.now().minusHours(1))
                    .fetuses(List.of(new SaveRegularObservationsRequestFetuses().id("1").fetusActivity(List.of("+hjertelyd")))));
            web.createRegularObservations(episode, "web", null, null, MIDWIFE_SOR, null, SOFIE, new SaveRegularObservationsRequest()
                    .activityId(consultation).date(OffsetDateTime.now()).weight(new BigDecimal("60"))
                    .fetuses(List.of(new SaveRegularObservationsRequestFetuses().id("1").fetusPresentation(FetusPresentation.H))));
            return null;
        });
        // The urine-only document still makes a row of its own in the web table, even with no
        // weight or blood pressure.
        assertEquals("spor A", asMidwife(SOFIE, () -> web.getClinicalObservationTable("web", episode, null, null, MIDWIFE_SOR, null, SOFIE))
                .getMother().getRows().get(0).getUrine());

        // An app shows one row per activity: a later document without urine or fetus activity keeps the earlier ones.
        request(Map.of("X-NSP-GM-Patient-Identifier", SOFIE, "X-NSP-GM-Platform", "ios",
                "Authorization", "Bearer " + JWT.create().withSubject(SOFIE).sign(Algorithm.HMAC256("app-secret"))));
        // The app's table merges the three documents into one row per activity: urine from the
        // first, fetus activity from the second, weight and presentation from the third.
        ObservationTable merged = app.getClinicalObservationTable("ios", episode, null, null, null, null, SOFIE);
        assertEquals("spor A", merged.getMother().getRows().get(0).getUrine());
        assertEquals(new BigDecimal("60"), merged.getMother().getRows().get(0).getWeight().getValue());
        assertEquals(List.of("+hjertelyd"), merged.getFetuses().get(0).getRows().get(0).getFetusActivity());
        // The presentation code FetusPresentation.H is shown as its display text in the merged
        // row.
        assertEquals("Hovedstilling", merged.getFetuses().get(0).getRows().get(0).getFetusPresentation());
    }

    @Test
    void openCardsComeBeforeClosedOnes() throws Exception {
        // The first card is closed before the second is created, so the list holds one closed and
        // one open card for the same patient.
        String first = asMidwife(KAREN, () -> web.createDataCard("web", null, null, MIDWIFE_SOR, null, KAREN)).getEpisodeOfCareIdentifier();
        asMidwife(KAREN, () -> {
            web.closeDataCard(first, "web", null, null, MIDWIFE_SOR, null, KAREN);
            return null;
        });
        String second = asMidwife(KAREN, () -> web.createDataCard("web", null, null, MIDWIFE_SOR, null, KAREN)).getEpisodeOfCareIdentifier();

        List<DataCard> cards = asMidwife(KAREN, () -> web.getDataCards("web", null, null, MIDWIFE_SOR, null, KAREN));

        // The newer open card is listed first even though it was created second.
        assertEquals(List.of(second, first), cards.stream().map(DataCard::getEpisodeOfCareIdentifier).collect(Collectors.toList()));
        assertEquals(List.of(DataCard.DocumentStatusEnum.ACTIVE, DataCard.DocumentStatusEnum.CLOSED),
                cards.stream().map(DataCard::getDocumentStatus).collect(Collectors.toList()));
    }

    @Test
    void blockedDataIsShownOnlyWhenTheGlassIsBroken() throws Exception {
        // Birgit has blocked her data for the midwife's clinic.
        DataCard blocked = asMidwife(BIRGIT, () -> web.createDataCard("web", null, null, MIDWIFE_SOR, null, BIRGIT));
        // A blocked patient gets a PARTIAL card with a placeholder document id and a masked name
        // instead of her data.
        assertEquals(DataCard.DocumentStatusEnum.PARTIAL, blocked.getDocumentStatus());
        assertEquals("404DocumentId", blocked.getDocumentUniqueId());
        assertEquals("Blokeret", blocked.getPersonalDataSection().getName().getLastName());

        // The reason goes both in the header (through asMidwife) and as the call's argument; with
        // it the full ACTIVE card is returned.
        List<DataCard> cards = asMidwife(BIRGIT, "Akut behandling", () -> web.getDataCards("web", null, "Akut behandling", MIDWIFE_SOR, null, BIRGIT));
        assertEquals(DataCard.DocumentStatusEnum.ACTIVE, cards.get(0).getDocumentStatus());
        String episode = cards.get(0).getEpisodeOfCareIdentifier();
        // This call has no reason, so breaking the glass lasted only for the previous request and
        // the care plan is PARTIAL again.
        assertEquals(CarePlan.DocumentStatusEnum.PARTIAL,
                asMidwife(BIRGIT, () -> web.getCarePlan(episode, "web", null, MIDWIFE_SOR, null, BIRGIT, null)).getDocumentStatus());
    }

    @Test
    void anUnknownPregnancyIsNotFound() {
        // An episode that does not exist surfaces as a 404 ProblemDetailsException, not as an
        // empty card.
        ProblemDetailsException notFound = assertThrows(ProblemDetailsException.class,
                () -> asMidwife(ANNE, () -> web.getDataCard("no-such-episode", "web", null, null, MIDWIFE_SOR, null, ANNE)));
        assertEquals(404, notFound.getDetails().getStatus());
        // Only part of the title is checked, so the rest of the wording can change without
        // breaking the test.
        assertTrue(notFound.getDetails().getTitle().contains("graviditetskortet"));
    }
}
