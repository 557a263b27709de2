/*
 * Carries one earlier birth as plain data: the constructor stores its nine arguments and each
 * getter returns the matching field unchanged, so there is no shared state or required call order.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gsr;

import dk.lansabex.nsp.cdagenerator.maternity.Location;

import java.util.List;

/**
 * Immutable record of one earlier birth; all fields are nullable wrappers stored as given without
 * validation.
 */
public class PreviousBirth {
    private Integer parity;
    private Integer year;
    private Integer gestationAge;
    private Location placeOfBirth;
    private String courseOfPregnancy;
    private String courseOfBirth;
    /**
     * Null when no rating was given; otherwise one of the three ordered constants.
     */
    private PerceivedQualityOfBirthType perceivedQualityOfBirth;
    /**
     * Free text (for example "TRUE" or "FALSE"), null when unanswered.
     */
    private String puerperalInfection;
    /**
     * The children of this birth, each with outcome, gender, weight and condition.
     */
    private List<PreviousBornChild> children;

    /**
     * Three Integer and three String parameters sit side by side in positional order, so swapping
     * year with parity or courseOfPregnancy with courseOfBirth still compiles and silently stores
     * the wrong value.
     */
    public PreviousBirth(Integer parity, Integer year, Integer gestationAge, Location placeOfBirth, String courseOfPregnancy, String courseOfBirth, PerceivedQualityOfBirthType perceivedQualityOfBirth, String puerperalInfection, List<PreviousBornChild> children) {
        this.parity = parity;
        this.year = year;
        this.gestationAge = gestationAge;
        this.placeOfBirth = placeOfBirth;
        this.courseOfPregnancy = courseOfPregnancy;
        this.courseOfBirth = courseOfBirth;
        this.perceivedQualityOfBirth = perceivedQualityOfBirth;
        this.puerperalInfection = puerperalInfection;
        this.children = children;
    }

    public Integer getParity() {
        return parity;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getGestationAge() {
        return gestationAge;
    }

    public Location getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getCourseOfPregnancy() {
        return courseOfPregnancy;
    }

    public String getCourseOfBirth() {
        return courseOfBirth;
    }

    public PerceivedQualityOfBirthType getPerceivedQualityOfBirth() {
        return perceivedQualityOfBirth;
    }

    public String getPuerperalInfection() {
        return puerperalInfection;
    }

    /**
     * Returns the same List instance the constructor received, not a copy, so changes made through
     * either reference show in both, and a null list comes back as null.
     */
    public List<PreviousBornChild> getChildren() {
        return children;
    }
}
