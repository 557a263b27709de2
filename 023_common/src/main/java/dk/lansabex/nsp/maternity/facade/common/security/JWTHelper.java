package dk.lansabex.nsp.maternity.facade.common.security;

import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * Signs JWTs and verifies them with one algorithm and key.
 */
public interface JWTHelper {

  /** Throws com.auth0.jwt.exceptions.JWTVerificationException when the token does not verify. */
  DecodedJWT verify(String token);

  String sign(JWTCreator.Builder builder);
}
