/*
 * Holds a code and display-name pair that says how a measurement was obtained, built with chained
 * setters and offered as three shared constants.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public class MethodCode {

    private String code;
    private String displayName;

    /**
     * These shared instances stay mutable through code and displayName, so calling either setter
     * on a returned constant changes it for every caller.
     */
    private static final MethodCode PNT = new MethodCode().code("PNT").displayName("Målt af aut. sundhedsperson");
    private static final MethodCode AUT = new MethodCode().code("AUT").displayName("Måling overført automatisk");
    private static final MethodCode TPH = new MethodCode().code("TPH").displayName("Indtastet af aut. sundhedsperson");


    public MethodCode code(String code) {
        this.code = code;
        return this;
    }

    public MethodCode displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static MethodCode PNT() {
        return PNT;
    }

    public static MethodCode AUT() {
        return AUT;
    }

    public static MethodCode THP() {
        return TPH;
    }
}
