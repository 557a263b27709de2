/*
 * Builds a new KafkaProducer for each call and passes the configs or properties through unchanged,
 * with no filtering or defaults added. Each overload maps one-to-one onto the matching
 * KafkaProducer constructor.
 */
package dk.lansabex.nsp.kafka.services.producer;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * This is the standard producer factory service, which simply creates a new KafkaProducer object.
 */
public class KafkaProducerFactoryService implements ProducerFactoryService {

  @Override
  public <K, V> Producer<K, V> createProducer(Map<String, Object> configs,
      Serializer<K> keySerializer, Serializer<V> valueSerializer) {
    // The serializer instances passed here are used in place of any serializer classes named in
    // configs.
    return new KafkaProducer<K, V>(configs, keySerializer, valueSerializer);
  }

  @Override
  public <K, V> Producer<K, V> createProducer(Map<String, Object> configs) {
    return new KafkaProducer<K, V>(configs);
  }
  
  @Override
  public <K, V> Producer<K, V> createProducer(Properties properties,
      Serializer<K> keySerializer, Serializer<V> valueSerializer) {
    return new KafkaProducer<K, V>(properties, keySerializer, valueSerializer);
  }

  @Override
  public <K, V> Producer<K, V> createProducer(Properties properties) {
    // The properties must name the key and value serializer classes, or the KafkaProducer
    // constructor fails.
    return new KafkaProducer<K, V>(properties);
  }


}
