/*
 * Builds a new KafkaConsumer for each call and passes the configs or properties through unchanged,
 * with no filtering or defaults added. Each overload maps one-to-one onto the matching
 * KafkaConsumer constructor.
 */
package dk.lansabex.nsp.kafka.services.consumer;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * This is the standard consumer factory service, which simply creates a new KafkaConsumer object.
 */
public class KafkaConsumerFactoryService implements ConsumerFactoryService {

  @Override
  public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs,
      Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
    // The deserializer instances passed here are used in place of any deserializer classes named
    // in configs.
    return new KafkaConsumer<K, V>(configs, keyDeserializer, valueDeserializer);
  }

  @Override
  public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs) {
    // With no deserializers given, configs must name the key and value deserializer classes, or
    // the KafkaConsumer constructor fails.
    return new KafkaConsumer<K, V>(configs);
  }
  
  @Override
  public <K, V> Consumer<K, V> createConsumer(Properties properties,
      Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
    return new KafkaConsumer<K, V>(properties, keyDeserializer, valueDeserializer);
  }

  @Override
  public <K, V> Consumer<K, V> createConsumer(Properties properties) {
    return new KafkaConsumer<K, V>(properties);
  }


}
