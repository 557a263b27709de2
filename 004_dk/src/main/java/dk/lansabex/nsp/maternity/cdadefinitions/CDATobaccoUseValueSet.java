/*
 * Four tobacco-use answers, two of them telling when use stopped, each bound to a code string.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDATobaccoUseValueSet {

    Yes("373066001"),
    No("373067005"),
    stoppedBecauseOfPregnancy("160617001"),
    stoppedBeforePregnancy("449369001");

    private final String code;
    CDATobaccoUseValueSet(String code) {
        this.code = code;
    }

    /**
     * Returns the first constant whose code equals the argument exactly, else null; the four codes
     * differ, so declaration order does not change the result.
     */
    public static CDATobaccoUseValueSet byCode(String code) {

        for (CDATobaccoUseValueSet it : CDATobaccoUseValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }
}
