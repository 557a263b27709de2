/*
 * Starts SpringContext with a mocked servlet context and builds a converter on its JWT helper. It
 * then checks that an application-context token reads back to the same mode and expiry, that null
 * survives the round trip, and that a token signed with another secret is rejected.
 */
package dk.lansabex.nsp.maternity.data.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import dk.lansabex.nsp.maternity.data.jaxrs.ApplicationContextConverter;
import dk.lansabex.nsp.maternity.data.security.ApplicationContext;
import dk.lansabex.nsp.maternity.facade.common.model.ApplicationMode;

import java.time.LocalDateTime;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

class SpringContextTest {

    @Test
    void theContextTokenRoundTripsThroughTheHelperTheListenerBuilds() {
        // Called first, since the helper is read from SpringContext on the next line.
        new SpringContext().contextInitialized(new ServletContextEvent(mock(ServletContext.class)));
        ApplicationContextConverter converter = new ApplicationContextConverter(SpringContext.contextJwtHelper());
        LocalDateTime expiration = LocalDateTime.of(2030, 1, 2, 3, 4, 5);

        String token = converter.toString(ApplicationContext.withApplicationMode(ApplicationMode.APP)
                .withBreakTheGlassExpiration(expiration).build());
        ApplicationContext back = converter.fromString(token);

        assertEquals(ApplicationMode.APP, back.getApplicationMode());
        assertEquals(expiration, back.getBreakTheGlassExpiration());
        // A null context is written and read back as null.
        assertNull(converter.fromString(converter.toString(null)));
        // The claim name matches, but the token is signed with an HMAC256 key the helper does not
        // hold.
        String forged = JWT.create().withClaim("applicationMode", "web").sign(Algorithm.HMAC256("another secret"));
        assertThrows(JWTVerificationException.class, () -> converter.fromString(forged));
    }
}
