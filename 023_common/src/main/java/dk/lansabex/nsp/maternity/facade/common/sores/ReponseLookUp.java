/*
 * Carries an entity-name lookup result: the matched SOR entities and whether further records
 * exist.
 */
package dk.lansabex.nsp.maternity.facade.common.sores;

import java.util.ArrayList;
import java.util.List;

public class ReponseLookUp {
    private boolean additionalRecordsExist;
    /**
     * Starts empty, so a blank response mapped to a new instance gives an empty list, not null.
     */
    List<SorEntity> entities = new ArrayList<>();

    public ReponseLookUp() {
    }

    public boolean isAdditionalRecordsExist() {
        return additionalRecordsExist;
    }

    public void setAdditionalRecordsExist(boolean additionalRecordsExist) {
        this.additionalRecordsExist = additionalRecordsExist;
    }

    public List<SorEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<SorEntity> entities) {
        this.entities = entities;
    }
}
