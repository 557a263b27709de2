/*
 * Converts an ApplicationContext to and from a signed JWT string so it can travel as a JAX-RS
 * parameter. toString writes the application mode and the optional break-the-glass expiration as
 * claims, and then has the injected JWTHelper sign the token. fromString reverses this: the helper
 * verifies the string first, and the two claims are then read from the verified token. A null
 * input gives null in both directions.
 */
package dk.lansabex.nsp.maternity.data.jaxrs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.interfaces.DecodedJWT;

import dk.lansabex.nsp.maternity.data.security.ApplicationContext;
import dk.lansabex.nsp.maternity.data.spring.ApplicationContextQualifier;
import dk.lansabex.nsp.maternity.facade.common.jaxrs.LocalDateTimeConverter;
import dk.lansabex.nsp.maternity.facade.common.model.ApplicationMode;
import dk.lansabex.nsp.maternity.facade.common.security.JWTHelper;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.ext.ParamConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextConverter implements ParamConverter<ApplicationContext> {

    /**
     * Header set on every token this class creates.
     */
    private static final Map<String, Object> JWT_HEADER_CLAIMS = Collections.singletonMap(
            "typ", "JWT");

    private final JWTHelper jwtHelper;

    @Autowired
    public ApplicationContextConverter(@ApplicationContextQualifier JWTHelper jwtHelper) {
        this.jwtHelper = jwtHelper;
    }

    @Override
    public ApplicationContext fromString(String value) {
        if (value == null) {
            return null;
        }

        // Claims are read only from the token that jwtHelper.verify returns, never from the raw
        // input string.
        DecodedJWT jwt = jwtHelper.verify(value);

        // The mode claim goes through ApplicationMode.fromValue, and the expiration string goes
        // through LocalDateTimeConverter, the same converter toString uses to write it.
        return ApplicationContext
                .withApplicationMode(ApplicationMode.fromValue(jwt.getClaim("applicationMode").asString()))
                .withBreakTheGlassExpiration(LocalDateTimeConverter.convert(jwt.getClaim("breakTheGlassExpiration").asString()))
                .build();
    }

    @Override
    public String toString(ApplicationContext applicationContext) {
        if (applicationContext == null) {
            return null;
        }

        JWTCreator.Builder jwt = JWT.create()
                .withHeader(JWT_HEADER_CLAIMS)
                .withClaim("applicationMode", applicationContext.getApplicationMode().toString());

        // The expiration claim is written only when it is set, so a context without one produces a
        // token that has no such claim.
        if (applicationContext.getBreakTheGlassExpiration() != null) {
            jwt.withClaim("breakTheGlassExpiration", LocalDateTimeConverter.convert(applicationContext.getBreakTheGlassExpiration()));
        }

        return jwtHelper.sign(jwt);
    }
}
