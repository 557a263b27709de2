/*
 * Builds the Spring bean set for the lexicon service by importing CommonConfiguration's beans and
 * adding one LexiconService backed by LexiconServiceImpl.
 */
package dk.lansabex.nsp.maternity.lexicon.spring;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconService;
import dk.lansabex.nsp.maternity.lexicon.service.LexiconServiceImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonConfiguration.class)
public class LexiconConfiguration {

    /**
     * With Spring's default singleton scope, the context shares this one instance.
     */
    @Bean
    public LexiconService lexiconService() {
        return new LexiconServiceImpl();
    }
}
