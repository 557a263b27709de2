/*
 * Maps eight fertility treatment kinds to code strings. byCode compares the codes as strings in
 * declaration order, so the longer EggDonation code needs no special handling, and any code
 * without a match returns null.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAFertilityTreatmentValueSet {

    Spontaneous("5054005"),
    OvulationInductionWithoutIvf("61285001"),
    Ivf("52637005"),
    Icsi("425901007"),
    HormonalStimulation("264094001"),
    Insemination("58533008"),
    EggDonation("90221000119106"),
    Unknown("69466000");

    private final String code;

    private CDAFertilityTreatmentValueSet(String code) {
        this.code = code;
    }

    public static CDAFertilityTreatmentValueSet byCode(String code) {
        for (CDAFertilityTreatmentValueSet value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }

        return null;
    }

    public String getCode() {
        return code;
    }
}
