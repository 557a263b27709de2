/*
 * Turns the JSON bodies of the three SOR lookup responses into SorEntity lists or a ReponseLookUp,
 * using one shared ObjectMapper; SoresService calls one method per request type.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SoresDTOMapper {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static List<SorEntity> mapGetSorEntityResponse(String jsonResponse) throws JsonProcessingException {
        // The response is a JSON object whose values are entity objects. Keys are discarded and
        // entries without a sorId are dropped, e.g. {"a":{"sorId":"1"},"b":{}} yields one entity.
        Map<String, SorEntity> resultMap = objectMapper.readValue(jsonResponse, new TypeReference<Map<String, SorEntity>>() {});
        List<SorEntity> sorEntity = resultMap
                .entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .filter(se -> se.getSorId() != null)
                .collect(Collectors.toList());
        return sorEntity;
    }

    public static List<SorEntity> mapGetSorEntityByProviderResponse(String jsonResponse) throws JsonProcessingException {
        // Here each value is an array of entities; the arrays are flattened into one list before
        // the same sorId filter.
        Map<String, List<SorEntity>> resultMap = objectMapper.readValue(jsonResponse, new TypeReference<Map<String, List<SorEntity>>>() {});
        List<SorEntity> sorEntity = resultMap
                .entrySet()
                .stream()
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .filter(se -> se.getSorId() != null)
                .collect(Collectors.toList());
        return sorEntity;
    }

    public static ReponseLookUp mapEntityNameLookUpResponse(String entityName, String jsonResponse) throws JsonProcessingException {
        // A blank or whitespace-only body yields an empty result with the flag false instead of a
        // parse error.
        if (jsonResponse.trim().length() == 0) {
            return new ReponseLookUp();
        }
        JsonNode jsonNode = objectMapper.readValue(jsonResponse, JsonNode.class);
        // The entity array sits under a key equal to the requested name, so entityName doubles as
        // the JSON field name; the flag comes from AdditionalRecordsExist.
        List<SorEntity> sorEntities = objectMapper.readValue(jsonNode.get(entityName).toString(), new TypeReference<List<SorEntity>>() {
        });
        ReponseLookUp reponseLookUp = new ReponseLookUp();
        reponseLookUp.setEntities(sorEntities);
        reponseLookUp.setAdditionalRecordsExist(jsonNode.get("AdditionalRecordsExist").asBoolean());

        return reponseLookUp;
    }

}
