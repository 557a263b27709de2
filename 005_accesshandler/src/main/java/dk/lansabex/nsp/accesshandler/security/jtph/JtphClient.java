/*
 * Describes the calling system behind a JTP-H token. Its name comes from the system_name claim. A
 * persistent key, the subject's UUID as text, is given only when the subject's user type is
 * System; for any other type it is empty.
 */
package dk.lansabex.nsp.accesshandler.security.jtph;

import dk.lansabex.nsp.security.SecurityContext;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

import java.util.Optional;

public class JtphClient implements SecurityContext.Client {
    private final Jws<Claims> jsonWebToken;
    private final JtphSubject subject;

    public JtphClient(Jws<Claims> jsonWebToken, JtphSubject subject) {
        this.jsonWebToken = jsonWebToken;
        this.subject = subject;
    }

    @Override
    public Optional<String> getName() {
        return JtphClaims.SystemName.asString(jsonWebToken.getPayload());
    }

    @Override
    public Optional<SecurityContext.PersistentUniqueKey> getPersistentUniqueKey() {
        if(subject.getUserType().equals(JtphUserType.System)) {
            return Optional.of(subject.getUuid()::toString);
        } else {
            return Optional.empty();
        }
    }
}
