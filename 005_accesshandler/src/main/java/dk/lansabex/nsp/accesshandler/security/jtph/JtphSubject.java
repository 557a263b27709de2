/*
 * Pairs the user type and version-4 UUID that parseSubject extracts from the token subject.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import java.util.UUID;

public class JtphSubject {

    private final JtphUserType userType;
    private final UUID uuid;

    public JtphSubject(JtphUserType userType, UUID uuid) {
        this.userType = userType;
        this.uuid = uuid;
    }

    public JtphUserType getUserType() {
        return userType;
    }

    public UUID getUuid() {
        return uuid;
    }

}
