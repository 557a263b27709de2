/*
 * FemaleBaby and MaleBaby keyed by code string, which only byCode reads.
 */
package dk.lansabex.nsp.maternity.cdadefinitions;

public enum CDASexOfBabyValueSet {

    FemaleBaby("169839008"),
    MaleBaby("169838000");

    private final String code;
    CDASexOfBabyValueSet(String code) {
        this.code = code;
    }

    /**
     * "169838000" gives MaleBaby; null or any other string gives null.
     */
    public static CDASexOfBabyValueSet byCode(String code) {

        for (CDASexOfBabyValueSet it : CDASexOfBabyValueSet.values()) {
            if (it.code.equals(code)) return it;
        }
        return null;
    }
    }
