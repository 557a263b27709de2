package dk.lansabex.nsp.kafka.clients.producer;

import dk.lansabex.nsp.kafka.clients.config.NSPKafkaConfig;

import java.util.Map;
import java.util.Properties;

/**
 * The NSPProducerConfig class is used to maintain all kafka (regular kafka and NSP kafka) related
 * properties used by the producer.
 */
public class NSPProducerConfig extends NSPKafkaConfig {

  /**
   * The producer component name.
   */
  public static final String COMPONENT_NAME = "nsp.kafka.producer.component.name";

  /**
   * The producer component abbreviation.
   */
  public static final String COMPONENT_ABBREVIATION = "nsp.kafka.producer.component.abbreviation";

  /**
   * The producer component version.
   */
  public static final String COMPONENT_VERSION = "nsp.kafka.producer.component.version";

  /**
   * The producer service name.
   */
  public static final String SERVICE_NAME = "nsp.kafka.producer.service.name";


  /**
   * Setup a new NSPProducerConfig (NSP Kafka) object.
   * 
   * @param kafkaConfig Configuration map to read all properties from.
   */
  public NSPProducerConfig(Map<String, Object> kafkaConfig) {
    // After this call the given map no longer holds any producer NSP keys, because they are moved
    // into the NSP properties.
    super(kafkaConfig);
  }

  /**
   * Setup a new NSPProducerConfig (NSP Kafka) object.
   * 
   * @param kafkaProperties Configurations properties to read all properties from.
   */
  public NSPProducerConfig(Properties kafkaProperties) {
    // After this call the given Properties no longer hold any NSP keys, so they can be passed on
    // to the Kafka producer.
    super(kafkaProperties);
  }

}
