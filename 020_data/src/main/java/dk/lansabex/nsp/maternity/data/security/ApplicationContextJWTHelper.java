/*
 * Signs and verifies JWTs with the one Algorithm handed in at construction, which serves both
 * directions.
 */
package dk.lansabex.nsp.maternity.data.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import dk.lansabex.nsp.maternity.facade.common.security.JWTHelper;

/**
 * Signs and verifies application-context tokens with the context secret's algorithm.
 */
public class ApplicationContextJWTHelper implements JWTHelper {

    private final Algorithm algorithm;

    public ApplicationContextJWTHelper(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public DecodedJWT verify(String token) {
        // A verifier is built on each call; auth0 throws a JWTVerificationException, instead of
        // returning, when the signature does not match.
        return JWT.require(algorithm).build().verify(token);
    }

    @Override
    public String sign(JWTCreator.Builder builder) {
        return builder.sign(algorithm);
    }
}
