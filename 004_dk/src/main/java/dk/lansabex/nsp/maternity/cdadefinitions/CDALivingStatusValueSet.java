/*
 * Maps the cohabiting and single living statuses to code strings. byCode returns the constant
 * whose code equals the argument, or null when there is none.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDALivingStatusValueSet {

    Cohabitat("430618002"),
    Single("125681006");

    private final String code;
    
    private CDALivingStatusValueSet(String code) {
        this.code = code;
    }
    
    public static CDALivingStatusValueSet byCode(String code) {
        for (CDALivingStatusValueSet value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }

        return null;
    }
}
