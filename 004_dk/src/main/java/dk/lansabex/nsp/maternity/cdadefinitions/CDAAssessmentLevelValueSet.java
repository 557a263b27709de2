/*
 * Maps four assessment levels to code strings. byCode checks the constants in declaration order
 * and returns the first one whose code equals the argument, or null otherwise.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAAssessmentLevelValueSet {
    Basic("57195005"),
    ExtendedBasic("288467006"),
    ExtendedBasicWithCollaboration("408458006"),
    CollaborationWithSpecializedInstitutions("386322007");

    private final String code;

    private CDAAssessmentLevelValueSet(String code) {
        this.code = code;
    }

    public static CDAAssessmentLevelValueSet byCode(String code) {
        for (CDAAssessmentLevelValueSet value : values()) {
            if (value.code.equals(code))
                return value;
        }
        return null;
    }

    public String getCode() {
        return code;
    }
}
