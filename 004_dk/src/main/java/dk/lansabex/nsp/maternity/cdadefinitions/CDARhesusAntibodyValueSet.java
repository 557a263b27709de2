/*
 * Two antibody results keyed by code string; byCode turns a received code into a constant and
 * getCode turns a constant back.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDARhesusAntibodyValueSet {

    RhesusAntibodyPresent("165769000"),
    RhesusAntibodyAbsent("165768008");

    private final String code;
    CDARhesusAntibodyValueSet(String code) {
        this.code = code;
    }

    /**
     * Null or unknown codes return null, and a switch on that null would throw, so callers must
     * check first.
     */
    public static CDARhesusAntibodyValueSet byCode(String code) {

        for (CDARhesusAntibodyValueSet it : CDARhesusAntibodyValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
