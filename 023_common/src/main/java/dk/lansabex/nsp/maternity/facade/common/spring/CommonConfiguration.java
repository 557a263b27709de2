package dk.lansabex.nsp.maternity.facade.common.spring;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dk.lansabex.nsp.maternity.cfg.AppConfiguration;
import dk.lansabex.nsp.maternity.facade.common.seal.IDCardService;
import dk.lansabex.nsp.maternity.facade.common.seal.IdentityTokenService;
import dk.lansabex.nsp.maternity.facade.common.seal.SealContext;
import dk.lansabex.nsp.maternity.facade.common.sores.SoresService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The beans every facade service context shares: the settings, the SEAL context with the
 * facade's credentials, the ID card (DGWS) and identity token (IDWS) services, the SOR lookups and
 * the one ObjectMapper. The deployment's own context adds the ClientType bean
 * (dgwsIdwsClientType) that picks DGWS or IDWS. The PDF component's client factory (a @Service in
 * the integerations package) is found by the scan when its jar is present; it is created only when
 * something asks for it, as it needs that ClientType.
 */
@Configuration
@ComponentScan(basePackages = "dk.lansabex.nsp.maternity.integerations", lazyInit = true)
public class CommonConfiguration {

  @Bean
  public AppConfiguration appConfiguration() {
    return new AppConfiguration();
  }

  @Bean
  public SealContext sealContext(AppConfiguration appConfiguration) throws Exception {
    return new SealContext(appConfiguration);
  }

  @Bean
  public IDCardService idCardService() {
    return new IDCardService();
  }

  @Bean
  public IdentityTokenService identityTokenService(SealContext sealContext) {
    return new IdentityTokenService(sealContext);
  }

  @Bean
  public SoresService soresService(AppConfiguration appConfiguration) throws Exception {
    return new SoresService(appConfiguration);
  }

  /** Writes java.time values as ISO-8601 text. */
  @Bean
  public ObjectMapper objectMapper() {
    return new ObjectMapper()
        .registerModule(new JavaTimeModule())
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
  }
}
