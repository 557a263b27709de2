/*
 * Maps each observation kind to its code string and looks kinds up in reverse by scanning the
 * constants in declaration order.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDAObservationCode {
    Undefined("XXXX"),

    ResultUrinASLeuNit ("PlaceHolderUrinASLeuNit"),

    ResultOdema ("PlaceHolderOdema"),

    ResultSymphesisFundus ("PlaceHolderSymphesisFundus"),
    ResultFetusPresentation ("PlaceHolderFetusPresentation"),
    ResultFetusWeight ("PlaceHolderFetusWeight"),

    ResultFetusActivity ("PlaceHolderFetusActivity"),


    VitalSignMotherWeight("NPU03804"),

    VitalSignSystolicBloodPressure("DNK05472"),
    VitalSignDiastolicBloodPressure("DNK05473"),
    VitalSignPulse("NPU21692");

    private final String code;

    private CDAObservationCode(String s) {
        code = s;
    }

    public String getCode() {
        return this.code;
    }


    /**
     * Matching ignores case, so "npu21692" yields VitalSignPulse; null text matches nothing,
     * because equalsIgnoreCase returns false for null.
     */
    public static CDAObservationCode fromCode(String text) {
        for (CDAObservationCode b : CDAObservationCode.values()) {
            if (b.code.equalsIgnoreCase(text)) {
                return b;
            }
        }
        // Unknown codes give null rather than Undefined, so callers must check the result for
        // null.
        return null;
    }
}
