/*
 * Holds one earlier-born child, with all four values fixed by the constructor and read back
 * through getters. Any value may be null, so readers must check before unboxing stillborn or
 * weight.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

/**
 * One child of an earlier birth; all values nullable.
 */
public class PreviousBornChild {
    private final Boolean stillborn;
    private final GenderType gender;
    private final Integer weight;
    private final String currentCondition;

    public PreviousBornChild(Boolean stillborn, GenderType gender, Integer weight, String currentCondition) {
        this.stillborn = stillborn;
        this.gender = gender;
        this.weight = weight;
        this.currentCondition = currentCondition;
    }

    public Boolean getStillborn() {
        return stillborn;
    }

    public GenderType getGender() {
        return gender;
    }

    public Integer getWeight() {
        return weight;
    }

    public String getCurrentCondition() {
        return currentCondition;
    }
}
