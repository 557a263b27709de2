/*
 * Maps Low and High to code strings; byCode reverses getCode, so byCode(High.getCode()) returns
 * High.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDALowHighValueSet {

    Low("62482003"),
    High("75540009")
    ;

    private final String code;

    CDALowHighValueSet(String code) {
        this.code = code;
    }

    /**
     * A null or unknown code matches no constant and returns null.
     */
    public static CDALowHighValueSet byCode(String code) {

        for (CDALowHighValueSet it : CDALowHighValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
