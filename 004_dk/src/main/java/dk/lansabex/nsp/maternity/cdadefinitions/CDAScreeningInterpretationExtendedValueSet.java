/*
 * Three screening interpretations, including a Declined outcome, each bound to a code string that
 * only byCode consults.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAScreeningInterpretationExtendedValueSet {

    Positive("10828004"),
    Negative("260385009"),
    Declined("31021000119100");

    private final String code;
    CDAScreeningInterpretationExtendedValueSet(String code) {
        this.code = code;
    }

    /**
     * Matching compares whole strings with no trimming, so the longer Declined code must arrive
     * exactly as declared; any miss returns null.
     */
    public static CDAScreeningInterpretationExtendedValueSet byCode(String code) {

        for (CDAScreeningInterpretationExtendedValueSet it : CDAScreeningInterpretationExtendedValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }
}
