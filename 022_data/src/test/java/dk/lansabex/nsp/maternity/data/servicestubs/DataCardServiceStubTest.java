/*
 * Checks the in-memory DataCardServiceStub against StubConstants. Three cards are listed, newest
 * first, and they are looked up and updated by episode and document id. create returns the active
 * card, and unknown ids give not-found.
 */
package dk.lansabex.nsp.maternity.data.servicestubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dk.lansabex.nsp.maternity.data.StubConstants;
import dk.lansabex.nsp.maternity.data.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.data.model.v1.DataCard;
import dk.lansabex.nsp.maternity.data.service.DataCardService;

import java.util.List;

import org.junit.jupiter.api.Test;

class DataCardServiceStubTest {

    /**
     * JUnit makes a new test instance per test method, so each test starts with a fresh stub.
     */
    private final DataCardService service = new DataCardServiceStub();
    private final String[] episodes = StubConstants.getEpisodeOfCareIds();

    @Test
    void cardsAreListedNewestFirstAndFoundByEpisode() throws Exception {
        List<DataCard> cards = service.get();

        // Only the first, newest card is active; the closed ones carry a close time.
        assertEquals(3, cards.size());
        assertEquals(DataCard.DocumentStatusEnum.ACTIVE, cards.get(0).getDocumentStatus());
        assertEquals(DataCard.DocumentStatusEnum.CLOSED, cards.get(1).getDocumentStatus());
        assertEquals(DataCard.DocumentStatusEnum.CLOSED, cards.get(2).getDocumentStatus());
        assertNotNull(cards.get(1).getCloseDateTime());
        // The first card was modified one calendar year after the second.
        assertEquals(1, cards.get(0).getModifiedTime().getYear() - cards.get(1).getModifiedTime().getYear());

        // A lookup by the second stub episode returns its card, tied to the stub CPR.
        DataCard second = service.get(episodes[1]);
        assertEquals(episodes[1], second.getEpisodeOfCareIdentifier());
        assertEquals(StubConstants.getCpr(), second.getRecordTarget().getIdentifier());
        // the stub cards come decorated
        assertNotNull(second.getExpectedDateOfDeliverySection().getOffsetDate());
        // create hands back the existing active card rather than making a new one.
        assertSame(cards.get(0), service.create());
    }

    @Test
    void unknownEpisodeOrDocumentIsNotFound() throws Exception {
        assertThrows(ResourceNotFoundException.class, () -> service.get("no-such-episode"));
        // The episode is valid but the document id is not.
        assertThrows(ResourceNotFoundException.class,
                () -> service.update(episodes[0], "no-such-document", "1", new DataCard()));
        // The active document id with an unknown episode also fails, so both ids have to match.
        assertThrows(ResourceNotFoundException.class,
                () -> service.update("no-such-episode", StubConstants.getActiveDataCardUniqueDocumentId(), "1", new DataCard()));

        // An empty card with version 1 is accepted, and the object returned is the one a later get
        // for that episode gives.
        DataCard updated = service.update(episodes[0], StubConstants.getActiveDataCardUniqueDocumentId(), "1", new DataCard());
        assertSame(service.get(episodes[0]), updated);
    }
}
