package dk.lansabex.nsp.kafka.clients.config;

import java.util.Map;
import java.util.Properties;

/**
 * This class is the root config class for all properties. All kafka related properties are placed
 * in a collection. The NSP related properties are parsed and stored in a separate properties
 * object.
 */
public abstract class NSPKafkaConfig {

  /**
   * Every key with this prefix is moved out of the Kafka settings into the NSP properties, so the
   * prefix decides which entries the Kafka client never sees.
   */
  public static final String NSP_PROPERTY_KEY_PREFIX = "nsp.kafka.";

  private Properties nspProperties = new Properties();

  private Map<String, Object> kafkaConfig;
  private Properties kafkaProperties;

  public NSPKafkaConfig(Map<String, Object> kafkaConfig) {
    this.kafkaConfig = kafkaConfig;

    for (Map.Entry<String, Object> configEntry : kafkaConfig.entrySet()) {
      if (isNSPProperty(configEntry.getKey().toString())) {
        // A null key or value throws here, since toString is called on both.
        this.nspProperties.setProperty(configEntry.getKey(), configEntry.getValue().toString());
      }
    }

    // remove all nsp related properties.
    for (Object key : nspProperties.keySet()) {
      // This mutates the caller's map, so entries like "nsp.kafka.x" disappear from the map the
      // caller passed in.
      this.kafkaConfig.remove(key.toString());
    }
  }

  public NSPKafkaConfig(Properties kafkaProperties) {
    this.kafkaProperties = kafkaProperties;

    for (Map.Entry<Object, Object> configEntry : kafkaProperties.entrySet()) {
      if (isNSPProperty(configEntry.getKey().toString())) {
        this.nspProperties.setProperty(configEntry.getKey().toString(),
            configEntry.getValue().toString());
      }
    }

    // remove all our nsp related properties
    for (Object key : nspProperties.keySet()) {
      // This mutates the caller's Properties in place, the same as the map constructor does.
      this.kafkaProperties.remove(key.toString());
    }
  }

  public Map<String, Object> getKafkaConfig() {
    // Null when the object was built from Properties.
    return kafkaConfig;
  }

  public Properties getKafkaProperties() {
    // Null when the object was built from a map.
    return kafkaProperties;
  }

  public Properties getNSPProperties() {
    return nspProperties;
  }


  /**
   * Checks whether the property is a NSP property
   * 
   * @param key Key to check,
   * @return true if the key starts with 'nsp.kafka.', else false.
   */
  public static boolean isNSPProperty(String key) {
    return key.startsWith(NSP_PROPERTY_KEY_PREFIX);
  }


}
