/*
 * Pairs RhD_positive and RhD_negative with code strings, convertible both ways through byCode and
 * getCode.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDARhesusDValueSet {

    RhD_positive("165747007"),
    RhD_negative("165746003");

    private final String code;
    CDARhesusDValueSet(String code) {
        this.code = code;
    }

    /**
     * Scans values() in declaration order: "165746003" yields RhD_negative, and null input yields
     * null.
     */
    public static CDARhesusDValueSet byCode(String code) {

        for (CDARhesusDValueSet it : CDARhesusDValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
