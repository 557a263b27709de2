/*
 * Implements ChecklistService, keeping the ClientStateClientFactory it is constructed with in a
 * final field.
 */
package dk.lansabex.nsp.maternity.configuration.service;

import dk.lansabex.nsp.maternity.configuration.client.ClientStateClientFactory;
import dk.lansabex.nsp.maternity.configuration.model.CheckList;
import dk.lansabex.nsp.maternity.configuration.model.CheckListItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ChecklistServiceImpl implements ChecklistService {

    @Autowired
    private final ClientStateClientFactory clientFactory;

    /**
     * The factory has to be passed in here, because the field is final and this constructor is the
     * only place that assigns it.
     */
    public ChecklistServiceImpl(ClientStateClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @Override
    public List<CheckList> list() {
        return null;
    }

    @Override
    public CheckListItem update(String checklistId, String itemId, boolean value) {
        return null;
    }
}
