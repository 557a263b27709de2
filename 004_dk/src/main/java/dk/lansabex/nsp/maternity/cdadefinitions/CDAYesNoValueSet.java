/*
 * Two-value counterpart of the vaccination value set, using the same Yes and No codes; byCode
 * returns null for any other code or null.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAYesNoValueSet {
    Yes("373066001"),
    No("373067005");

    private final String code;

    CDAYesNoValueSet(String code) {
        this.code = code;
    }

    public static CDAYesNoValueSet byCode(String code) {
        for(CDAYesNoValueSet value : CDAYesNoValueSet.values()) {
            if(value.code.equals(code)) return value;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
