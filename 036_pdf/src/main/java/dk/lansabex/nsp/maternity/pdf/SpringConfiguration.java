/*
 * Spring configuration that imports the shared CommonConfiguration beans and adds a single
 * PdfService bean.
 */
package dk.lansabex.nsp.maternity.pdf;

import dk.lansabex.nsp.maternity.facade.common.spring.CommonConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ CommonConfiguration.class })
public class SpringConfiguration {

    // Singleton by default, so every injection point receives this one instance.
    @Bean
    PdfService pdfService() {
        return new PdfService();
    }
}
