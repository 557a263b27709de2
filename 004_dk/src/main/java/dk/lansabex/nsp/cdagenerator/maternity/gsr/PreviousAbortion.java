/*
 * Holds one earlier abortion: its year, gestation days and indication. All four values are set
 * once through the constructor and then only read back through getters, since there are no
 * setters.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

public class PreviousAbortion {

    /**
     * Boxed Integer, so a missing year can be held as null.
     */
    private Integer year;
    /**
     * Provoked and spontaneous gestation ages, in days, are separate fields; nothing stops both or
     * neither being set.
     */
    private Integer provokedAbortionDays;
    private Integer spontaneousAbortionDays;
    private String indication;

    /**
     * Arguments are stored as given, with no checks; null is accepted for every field and comes
     * back unchanged from the matching getter.
     */
    public PreviousAbortion(Integer year, Integer provokedAbortionDays, Integer spontaneousAbortionDays, String indication) {
        this.year = year;
        this.provokedAbortionDays = provokedAbortionDays;
        this.spontaneousAbortionDays = spontaneousAbortionDays;
        this.indication = indication;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getProvokedAbortionDays() {
        return provokedAbortionDays;
    }

    public Integer getSpontaneousAbortionDays() {
        return spontaneousAbortionDays;
    }

    public String getIndication() {
        return indication;
    }
}
