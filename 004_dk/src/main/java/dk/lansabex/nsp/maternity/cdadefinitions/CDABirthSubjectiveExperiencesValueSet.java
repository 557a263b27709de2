/*
 * Maps three subjective experience ratings to code strings. byCode returns the constant whose code
 * equals the given string; any unmatched or null input gives null.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDABirthSubjectiveExperiencesValueSet {
    
    Normal("17621005"),
    Bad("556001"),
    Good("20572008");

    private final String code;
    
    private CDABirthSubjectiveExperiencesValueSet(String code) {
        this.code = code;
    }
    
    public static CDABirthSubjectiveExperiencesValueSet byCode(String code) {
        for (CDABirthSubjectiveExperiencesValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }
}
