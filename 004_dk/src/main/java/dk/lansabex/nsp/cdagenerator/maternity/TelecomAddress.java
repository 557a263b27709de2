/*
 * Pairs a telecom value, such as a phone number or e-mail, with its Use; both are fixed at
 * construction and handed unchanged to the telecom generator.
 */
package dk.lansabex.nsp.cdagenerator.maternity;

import dk.lansabex.nsp.cdagenerator.maternity.common.Use;

/**
 * Represents a telecom address
 */
public class TelecomAddress {

    private final String value;
    private final Use use;

    public TelecomAddress(String value, Use use) {
        this.value = value;
        this.use = use;
    }

    public String getValue() {
        return value;
    }

    public Use getUse() {
        return use;
    }
}
