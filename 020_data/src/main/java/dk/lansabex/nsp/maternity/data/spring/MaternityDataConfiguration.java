/*
 * Spring configuration that imports CommonConfiguration and supplies the Algorithm bean marked
 * with ApplicationContextQualifier.
 */
package dk.lansabex.nsp.maternity.data.spring;

import com.auth0.jwt.algorithms.Algorithm;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;

import java.io.UnsupportedEncodingException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ CommonConfiguration.class})
public class MaternityDataConfiguration {
    @Bean
    @ApplicationContextQualifier
    public Algorithm algorithm(AppConfiguration configuration) throws UnsupportedEncodingException {
        // HMAC-SHA256 is symmetric, so this one configured context secret serves as the key both
        // for signing tokens and for verifying them.
        return Algorithm.HMAC256(configuration.getContextJwtSecret());
    }
}
