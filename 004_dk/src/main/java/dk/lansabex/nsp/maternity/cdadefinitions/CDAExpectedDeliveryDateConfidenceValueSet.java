package dk.lansabex.nsp.maternity.cdadefinitions;

/**
 * Certainty of the expected date of delivery calculated from the last period (SNOMED CT).
 */
public enum CDAExpectedDeliveryDateConfidenceValueSet {
    Certain("255545003"),
    Uncertain("64957009");

    private final String code;

    CDAExpectedDeliveryDateConfidenceValueSet(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static CDAExpectedDeliveryDateConfidenceValueSet byCode(String code) {
        for (CDAExpectedDeliveryDateConfidenceValueSet it : values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }
}
