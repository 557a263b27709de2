/*
 * Stand-in for SEAL's AuthenticationLevel: how the holder of an ID card was authenticated, by the
 * level number the card carries in its sosi:AuthenticationLevel attribute.
 */
package dk.sosi.seal.model;

public enum AuthenticationLevel {
    NO_AUTHENTICATION(1),
    USERNAME_PASSWORD_AUTHENTICATION(2),
    VOCES_TRUSTED_SYSTEM(3),
    MOCES_TRUSTED_USER(4);

    private final int level;

    AuthenticationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public static AuthenticationLevel getEnumeratedValue(int level) {
        for (AuthenticationLevel value : values()) {
            if (value.level == level) {
                return value;
            }
        }
        throw new ModelException("Unknown authentication level: " + level);
    }
}
