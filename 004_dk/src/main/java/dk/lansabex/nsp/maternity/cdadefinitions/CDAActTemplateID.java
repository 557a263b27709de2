/*
 * Maps each act-entry template constant to its template id root string, which callers read through
 * getIdString.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

/**
 * Template ids of act entries.
 */
public enum CDAActTemplateID {
    DKMaternityDataCardActStatus("1.2.208.184.17.10.167");

    private final String idString;

    CDAActTemplateID(String idString) {
        this.idString = idString;
    }

    public String getIdString() {
        return idString;
    }
}
