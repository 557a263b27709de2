package dk.lansabex.nsp.cdagenerator.maternity;

/**
 * Immutable record of one earlier birth; all fields are nullable wrappers stored as given without
 * validation.
 */
public class PreviousBirth {
    private Integer parity;
    private Integer year;
    /**
     * Boolean wrapper, so null means unanswered rather than false; unboxing a null throws
     * NullPointerException.
     */
    private Boolean stillborn;
    private GenderType gender;
    private Integer gestationAge;
    private Integer weight;
    private Location placeOfBirth;
    private String courseOfPregnancy;
    private String courseOfBirth;
    private PerceivedQualityOfBirthType perceivedQualityOfBirth;
    /**
     * Same tri-state rule as stillborn: null, true or false.
     */
    private Boolean puerperalInfection;
    private String currentCondition;

    /**
     * Twelve arguments in this fixed order, several sharing a type (Integer, String), so swapped
     * arguments still compile; check call sites when editing.
     */
    public PreviousBirth(Integer parity, Integer year, Boolean stillborn, GenderType gender, Integer gestationAge, Integer weight, Location placeOfBirth, String courseOfPregnancy, String courseOfBirth, PerceivedQualityOfBirthType perceivedQualityOfBirth, Boolean puerperalInfection, String currentCondition) {
        this.parity = parity;
        this.year = year;
        this.stillborn = stillborn;
        this.gender = gender;
        this.gestationAge = gestationAge;
        this.weight = weight;
        this.placeOfBirth = placeOfBirth;
        this.courseOfPregnancy = courseOfPregnancy;
        this.courseOfBirth = courseOfBirth;
        this.perceivedQualityOfBirth = perceivedQualityOfBirth;
        this.puerperalInfection = puerperalInfection;
        this.currentCondition = currentCondition;
    }

    public Integer getParity() {
        return parity;
    }

    public Integer getYear() {
        return year;
    }

    public Boolean getStillborn() {
        return stillborn;
    }

    public GenderType getGender() {
        return gender;
    }

    public Integer getGestationAge() {
        return gestationAge;
    }

    public Integer getWeight() {
        return weight;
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

    public Boolean getPuerperalInfection() {
        return puerperalInfection;
    }

    public String getCurrentCondition() {
        return currentCondition;
    }
}
