/*
 * Request body asking for the SOR entities linked to given provider ids, serialized by Jackson via
 * toJsonString.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class RequestGetSorEntityByProvider extends SoresOperation {

    public RequestGetSorEntityByProvider(List<String> providerIds) {
        setOp("GetSorEntityByProvider");
        // The list field is initialised before this body runs, so the ids are copied into a fresh
        // list.
        this.providerIds.addAll(providerIds);
    }

    private List<String> providerIds = new ArrayList<>();

    public List<String> getProviderIds() {
        return providerIds;
    }

    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }
}
