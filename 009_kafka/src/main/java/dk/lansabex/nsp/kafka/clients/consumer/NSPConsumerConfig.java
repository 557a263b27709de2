package dk.lansabex.nsp.kafka.clients.consumer;

import dk.lansabex.nsp.kafka.clients.config.NSPKafkaConfig;

import java.util.Map;
import java.util.Properties;

/**
 * The NSPConsumerConfig class is used to maintain all kafka (regular kafka and NSP kafka) related
 * properties used by the consumer.
 */
public class NSPConsumerConfig extends NSPKafkaConfig {

  /**
   * The consumer component name.
   */
  public static final String COMPONENT_NAME = "nsp.kafka.consumer.component.name";

  /**
   * The consumer component abbreviation.
   */
  public static final String COMPONENT_ABBREVIATION = "nsp.kafka.consumer.component.abbreviation";

  /**
   * The consumer component version.
   */
  public static final String COMPONENT_VERSION = "nsp.kafka.consumer.component.version";

  /**
   * The consumer service name.
   */
  public static final String SERVICE_NAME = "nsp.kafka.consumer.service.name";


  /**
   * Setup a new NSPConsumerConfig (NSP Kafka) object.
   * 
   * @param kafkaConfig Configuration map to read all properties from.
   */
  public NSPConsumerConfig(Map<String, Object> kafkaConfig) {
    // After this call the given map no longer holds any consumer NSP keys, because they are moved
    // into the NSP properties.
    super(kafkaConfig);
  }

  /**
   * Setup a new NSPConsumerConfig (NSP Kafka) object.
   * 
   * @param kafkaProperties Configurations properties to read all properties from.
   */
  public NSPConsumerConfig(Properties kafkaProperties) {
    // After this call the given Properties no longer hold any NSP keys, so they can be passed on
    // to the Kafka consumer.
    super(kafkaProperties);
  }
  
}
