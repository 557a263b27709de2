/*
 * Request body asking for SOR entities by id; toJsonString renders it through Jackson.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class RequestGetSorEntity extends SoresOperation {

    public RequestGetSorEntity(List<String> sorId) {
        setOp("GetSorEntity");
        // Field initializers run before this body, so sorIds is already an empty list. The ids are
        // copied into it, so later edits to the caller's list don't change the request.
        sorIds.addAll(sorId);
    }

    private List<String> sorIds = new ArrayList<>();

    public RequestGetSorEntity setSorIds(List<String> sorIds) {
        this.sorIds = sorIds;
        return this;
    }

    public List<String> getSorIds() {
        return sorIds;
    }

    private String cvr;

    public String getCvr() {
        return cvr;
    }

    public RequestGetSorEntity setCvr(String cvr) {
        this.cvr = cvr;
        return this;
    }


    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }
}
