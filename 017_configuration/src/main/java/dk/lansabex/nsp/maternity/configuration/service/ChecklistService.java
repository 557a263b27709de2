/*
 * Declares a contract for listing checklists and setting the checked state of one item inside a
 * checklist.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import dk.lansabex.nsp.maternity.configuration.exceptions.ResourceNotFoundException;
import dk.lansabex.nsp.maternity.configuration.model.CheckList;
import dk.lansabex.nsp.maternity.configuration.model.CheckListItem;

import java.util.List;

public interface ChecklistService {
    List<CheckList> list();
    /**
     * Takes both the checklist id and the item id; returns a CheckListItem and may throw
     * ResourceNotFoundException.
     */
    CheckListItem update(String checkListId, String itemId, boolean checked) throws ResourceNotFoundException;
}
