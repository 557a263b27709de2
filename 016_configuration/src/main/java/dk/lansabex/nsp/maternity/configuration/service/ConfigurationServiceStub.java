/*
 * Keeps checklist items and dates of birth in memory: checklist items are grouped per
 * episode-of-care id and keyed by item id, and dates of birth are keyed by id. Each method is
 * synchronized on the instance, so calls through it run one at a time, and deleteAllState swaps in
 * empty maps.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import dk.lansabex.nsp.maternity.configuration.model.v1.CheckListItem;
import dk.lansabex.nsp.maternity.configuration.model.v1.DateOfBirth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class ConfigurationServiceStub implements ConfigurationService {

    Map<String, Map<String, CheckListItem>> idChecklistMap = new HashMap<>();

    Map<String, DateOfBirth> dateOfBirth = new HashMap<>();

    @Override
    public synchronized List<String> getCheckedCheckListEntities(String episodeOfCare) {
        // An unknown episode gets a fresh empty map that is not stored, so the result is an empty
        // list.
        Map<String, CheckListItem> checkListItems = idChecklistMap.getOrDefault(episodeOfCare, new HashMap<>());
        return checkListItems.values().stream()
                .filter(CheckListItem::getChecked)
                .map(CheckListItem::getId)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized CheckListItem updateOrCreateCheckListItem(String episodeOfCareId, String checklistId, CheckListItem checkListItem) {
        Map<String, CheckListItem> checkListItems = idChecklistMap.getOrDefault(episodeOfCareId, new HashMap<>());
        // Keyed by the item's own id, so a later item with the same id replaces it.
        checkListItems.put(checkListItem.getId(), checkListItem);
        // Needed for a new episode, whose map came from the getOrDefault fallback and is not yet
        // stored.
        idChecklistMap.put(episodeOfCareId, checkListItems);
        return checkListItem;
    }

    @Override
    public synchronized Response deleteAllState() {
        idChecklistMap = new HashMap<>();
        dateOfBirth = new HashMap<>();
        return Response.ok().build();
    }

    @Override
    public synchronized DateOfBirth getDateOfBirth(String id) {
        // A missing id returns a new default DateOfBirth, which is not stored.
        return dateOfBirth.getOrDefault(id, new DateOfBirth());
    }

    @Override
    public synchronized DateOfBirth setDateOfBirth(String id, DateOfBirth dateOfBirth) {
        this.dateOfBirth.put(id, dateOfBirth);
        return dateOfBirth;
    }
}
