/*
 * Holds a code, its code system and its display text, each of which may be null. The setters
 * return the same instance, so calls can be chained, and getCode reads back the value stored by
 * setCoding.
 */
package dk.lansabex.nsp.cdagenerator.maternity.gcp;

/**
 * A coded value of an activity, with fluent setters.
 */
public class Code {
    private String coding;
    private String system;
    private String display;

    public String getCode() {
        return coding;
    }

    public String getSystem() {
        return system;
    }

    public String getDisplay() {
        return display;
    }

    public Code setCoding(String coding) {
        this.coding = coding;
        return this;
    }

    public Code setSystem(String system) {
        this.system = system;
        return this;
    }

    public Code setDisplay(String display) {
        this.display = display;
        return this;
    }
}
