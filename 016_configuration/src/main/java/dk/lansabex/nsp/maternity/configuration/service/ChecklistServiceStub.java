/*
 * An in-memory ChecklistService that serves fixed checklist templates and keeps each patient's
 * checked items, keyed by the patient identifier read from the request headers. list merges each
 * template with the patient's stored copy, if any. update goes through getChecklist, which creates
 * and stores that copy on the first change. Both methods share the templates list built in the
 * constructor and the per-patient database map.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import dk.lansabex.nsp.maternity.configuration.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.configuration.model.CheckList;
import dk.lansabex.nsp.maternity.configuration.model.CheckListItem;
import dk.lansabex.nsp.maternity.facade.common.util.Headers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class ChecklistServiceStub implements ChecklistService {

    /**
     * Stored checklist copies per patient identifier. A patient can hold several copies, but at
     * most one per template id, because getChecklist adds a copy only when none with that id is
     * found.
     */
    MultivaluedMap<String, CheckList> database = new MultivaluedHashMap<String, CheckList>();

    /**
     * Built once in the constructor. Template and item ids are random UUIDs, so they differ
     * between instances of this class.
     */
    private List<CheckList> templates = new ArrayList<>();

    public ChecklistServiceStub() {
        templates.addAll(Arrays.asList(
                new CheckList().id(UUID.randomUUID().toString()).title("Fødetaske").text("Ting du skal pakke")
                        .addItem(item("Tandbørste", "Sådan en javert du børster tænder emd"))
                        .addItem(item("Kamera", null))
                        .addItem(item("Høreværn", "Sådan en baby kan godt larme lidt")),
                new CheckList().id(UUID.randomUUID().toString()).title("Tøj til baby").text("Din baby skal have tøj (derp). Her er hvad du som minimum skal bruge.")
                        .addItem(item("Jakke", null))
                        .addItem(item("Bukser", null))
                        .addItem(item("Den nyeste iPhone", "Vi kan ikke have at junior er bagud på udstyr allerede fra start"))
                        .addItem(item("Nike sko", null))
                        .addItem(item("T-shirt", null))
                        .addItem(item("Guldkæde med max bling", null)),
                new CheckList().id(UUID.randomUUID().toString()).title("Det første udstyr").text("Gå aldrig end på udstyr! Hvis der er noget vi kan lide, så er det at bruge penge på random udstyr!")
                        .addItem(item("Barnevogn med kopholder", "Man skal jo kunne have sin gå-bajer med"))
                        .addItem(item("Gå-vogn med dieselmotor", null))
                        .addItem(item("Bleer", null))
                        .addItem(item("Bleer", null))
                        .addItem(item("Bleer", null))
                        .addItem(item("Bleer", "ja... Man skal bruge pænt mange bleer"))
        ));

    }

    @Override
    public List<CheckList> list() {
        String cpr = Headers.getPatientIdentifier();

        // A patient with no stored copies gets an empty list here, so every template comes back
        // with its own items, all with value false.
        List<CheckList> filledInData = database.getOrDefault(cpr, Collections.emptyList());
        return templates.stream()
                .map(x -> {
                    // The items of the patient's stored list with the same id are used, falling
                    // back to the template's own items when the patient has none. The answer is a
                    // new list, so the template keeps its own items.
                    List<CheckListItem> filledInValues =
                            filledInData.stream().filter(d -> d.getId().equals(x.getId())).findFirst().orElse(x).getItems();
                    // Title and text always come from the template, because stored copies hold
                    // only the id and the items.
                    return new CheckList().id(x.getId()).title(x.getTitle()).text(x.getText()).items(filledInValues);
                }).collect(Collectors.toList());
    }

    @Override
    public CheckListItem update(String checklistId, String itemId, boolean value) throws ResourceNotFoundException {
        CheckList toUpdate = getChecklist(checklistId);

        // When the patient has no stored copy of this checklist, one is made from the template and
        // stored for the patient, so the template itself is never changed. The item
        // id must match exactly; an unknown id throws ResourceNotFoundException.
        return toUpdate.getItems().stream()
                .filter(x -> x.getId().equals(itemId))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("No checklist item exists for id " + itemId))
                .value(value);
    }

    /**
     * Checks the template first, so an unknown checklist id throws even before the patient's
     * stored copies are looked at.
     */
    private CheckList getChecklist(String checklistId) throws ResourceNotFoundException {
        CheckList template = templates.stream()
                .filter(t -> t.getId().equals(checklistId))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("No checklist exists for id " + checklistId));

        String patientIdentifier = Headers.getPatientIdentifier();
        return database.getOrDefault(patientIdentifier, Collections.emptyList())
                .stream()
                .filter(x -> x.getId().equals(checklistId))
                .findFirst()
                .orElseGet(() -> {
                    // The copy keeps the template's id, so list can match it to its template.
                    CheckList copy = new CheckList().id(template.getId());
                    // Each copied item keeps its template item's id, so item ids taken from list
                    // also work in update. Each value starts as false.
                    template.getItems().forEach(i -> copy.addItem(
                            new CheckListItem().id(i.getId()).value(false).title(i.getTitle()).text(i.getText())));
                    // The copy is stored before it is returned. Later list calls then show the
                    // change, and later updates find this copy instead of making a new one.
                    database.add(patientIdentifier, copy);
                    return copy;
                });
    }

    /**
     * A random id keeps items with the same title distinct, such as the four "Bleer" entries, so
     * update can change just one of them.
     */
    private static CheckListItem item(String title, String description) {
        return new CheckListItem().id(UUID.randomUUID().toString()).value(false).title(title).text(description);
    }
}
