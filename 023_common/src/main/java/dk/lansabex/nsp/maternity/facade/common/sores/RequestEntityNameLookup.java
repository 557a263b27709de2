/*
 * Request body for the entity-name lookup. Jackson serializes it through its public getters into
 * JSON holding the name to match, the CVR value, the entity type names and whatever SoresOperation
 * exposes.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

public class RequestEntityNameLookup extends SoresOperation {

    private String matchEntityName;

    public String getMatchEntityName() {
        return matchEntityName;
    }

    public void setMatchEntityName(String matchEntityName) {
        this.matchEntityName = matchEntityName;
    }

    private String cvr;

    public String getCvr() {
        return cvr;
    }

    public void setCvr(String cvr) {
        this.cvr = cvr;
    }

    public RequestEntityNameLookup() {
        // Fixes the operation value so every instance serializes as an EntityNameLookup request.
        this.setOp("EntityNameLookup");
    }

    /**
     * Initialised empty, so serialization writes an empty array when no type name was added;
     * addEntityTypeName appends to this list.
     */
    private List<String> entityTypeNames = new ArrayList<>();

    public List<String> getEntityTypeNames() {
        return this.entityTypeNames;
    }

    @NotNull
    public void setEntityTypeNames(List<String> entityTypeNames) {
        this.entityTypeNames = entityTypeNames;
    }

    public void addEntityTypeName(String name) {
        this.entityTypeNames.add(name);
    }


    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

}
