/*
 * Holds a coded goal (code, coding system, display label) plus free text; every field starts null
 * until its setter is called.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gcp;

public class Goal {

    private String code;
    private String system;
    private String display;
    private String text;

    public String getCode() {
        return code;
    }

    public String getSystem() {
        return system;
    }

    public String getDisplay() {
        return display;
    }

    public String getText() {
        return text;
    }

    /**
     * Each setter returns this, so a goal can be filled in one chained expression, e.g. new
     * Goal().setCode(c).setText(t).
     */
    public Goal setCode(String code) {
        this.code = code;
        return this;
    }

    public Goal setSystem(String system) {
        this.system = system;
        return this;
    }

    public Goal setDisplay(String display) {
        this.display = display;
        return this;
    }

    public Goal setText(String text) {
        this.text = text;
        return this;
    }
}
