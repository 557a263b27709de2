/*
 * Builds a request naming an operation, SOR ids and a CVR through chained setters, then serializes
 * it with Jackson, whose getters give the keys op, sorIds and cvr.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class SorPost {

    private String op;
    private List<String> sorIds = new ArrayList<>();
    private String cvr;

    public String getOp() {
        return op;
    }

    public SorPost setOp(String op) {
        this.op = op;
        return this;
    }

    public List<String> getSorIds() {
        return sorIds;
    }

    public SorPost addSorId(String sorId) {
        this.sorIds.add(sorId);
        return this;
    }

    /**
     * Later addSorId calls append to this list, so it must be non-null and modifiable.
     */
    public SorPost setSorIds(List<String> sorIds) {
        this.sorIds = sorIds;
        return this;
    }

    public String getCvr() {
        return cvr;
    }

    public SorPost setCvr(String cvr) {
        this.cvr = cvr;
        return this;
    }

    /**
     * Unset fields become JSON null, e.g. {"op":"BRSGetSorEntity","sorIds":[],"cvr":null}.
     */
    public String toJsonString() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(this);
    }

    /**
     * Sets only the operation name.
     */
    public static SorPost BRSGetSorEntity() {
        return new SorPost()
                .setOp("BRSGetSorEntity");
    }
}
