package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * Immutable holder; every field is a nullable wrapper and the constructor accepts nulls without
 * checks.
 */
public class PreviousAbortion {

    private Integer year;
    /**
     * Provoked and spontaneous weeks are separate fields; nothing stops both or neither being set.
     */
    private Integer provokedAbortionWeek;
    private Integer spontaneousAbortionWeek;
    private String indication;

    public PreviousAbortion(Integer year, Integer provokedAbortionWeek, Integer spontaneousAbortionWeek, String indication) {
        this.year = year;
        this.provokedAbortionWeek = provokedAbortionWeek;
        this.spontaneousAbortionWeek = spontaneousAbortionWeek;
        this.indication = indication;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getProvokedAbortionWeek() {
        return provokedAbortionWeek;
    }

    public Integer getSpontaneousAbortionWeek() {
        return spontaneousAbortionWeek;
    }

    public String getIndication() {
        return indication;
    }
}
