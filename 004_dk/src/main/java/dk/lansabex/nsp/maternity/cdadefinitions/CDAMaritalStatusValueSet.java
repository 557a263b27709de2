/*
 * Five marital statuses, each tied to a code string that only byCode reads in this enum.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAMaritalStatusValueSet {

    Unmarried("125681006"),
    Married("87915002"),
    Separated("13184001"),
    Divorced("20295000"),
    Widow("33553000");

    private final String code;
    CDAMaritalStatusValueSet(String code) {
        this.code = code;
    }

    /**
     * Exact, case-sensitive match: "87915002" gives Married, and null or any unmatched string
     * gives null.
     */
    public static CDAMaritalStatusValueSet byCode(String code) {

        for (CDAMaritalStatusValueSet it : CDAMaritalStatusValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }
}
