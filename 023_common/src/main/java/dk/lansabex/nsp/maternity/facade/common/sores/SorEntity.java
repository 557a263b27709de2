/*
 * Models one SOR entity as read from lookup responses and written to logs: its id, name and owning
 * institution id, with setters that return the instance for chaining.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Unknown JSON fields are dropped during deserialization, so response objects may carry more data
 * than these three fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SorEntity {
    private String institutionOwnerSorId;
    private String sorId;
    private String name;

    @JsonProperty("institutionOwnerSorId")
    public String getInstitutionOwnerSorId() {
        return institutionOwnerSorId;
    }

    public SorEntity setInstitutionOwnerSorId(String institutionOwnerSorId) {
        this.institutionOwnerSorId = institutionOwnerSorId;
        return this;
    }

    @JsonProperty("sorId")
    public String getSorId() {
        return sorId;
    }

    public SorEntity setSorId(String sorId) {
        this.sorId = sorId;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public SorEntity setName(String name) {
        this.name = name;
        return this;
    }

    //CHECKSTYLE:OFF
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SorEntity sorEntity = (SorEntity) o;
        // Equality and the hash below use only sorId and name, so two entities that differ only in
        // institutionOwnerSorId count as equal, for example in a HashSet.
        return Objects.equals(this.sorId, sorEntity.sorId) && Objects.equals(this.name, sorEntity.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sorId, name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class SorEntity {\n");
        sb.append("    sorId: ").append(toIndentedString(sorId)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    institutionOwnerSorID: ").append(toIndentedString(institutionOwnerSorId)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    // Converts the given object to string with each line indented by 4 spaces
    //CHECKSTYLE:ON
    private String toIndentedString(Object o) {
        // Null fields print as the text null. Otherwise embedded line breaks gain four spaces, so
        // multi-line values stay aligned under their label in toString.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
