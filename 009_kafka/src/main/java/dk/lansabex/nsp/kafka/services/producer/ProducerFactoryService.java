package dk.lansabex.nsp.kafka.services.producer;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * This service is used to return a new producer object.
 */
public interface ProducerFactoryService {

  /**
   * Creates a new Producer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param keySerializer Serializer to use for the key.
   * @param valueSerializer Serializer to use for the value.
   * @param configs The properties to pass to the producer.
   * @return The new Producer object.
   */
  public <K, V> Producer<K, V> createProducer(Map<String, Object> configs,
                                              Serializer<K> keySerializer,
                                              Serializer<V> valueSerializer);
  
  
  /**
   * Creates a new Producer from the given map.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param configs The producer config map to create a new producer from.
   * @return The new Producer object.
   */
  public <K, V> Producer<K, V> createProducer(Map<String, Object> configs);
  
  /**
   * Creates a new Producer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param keySerializer Serializer to use for the key.
   * @param valueSerializer Serializer to use for the value.
   * @param properties The properties to pass to the producer.
   * @return The new Producer object.
   */
  public <K, V> Producer<K, V> createProducer(Properties properties,
                                              Serializer<K> keySerializer,
                                              Serializer<V> valueSerializer);
  
  
  /**
   * Creates a new Producer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param properties The properties to pass to the producer.
   * @return The new Producer object.
   */
  public <K, V> Producer<K, V> createProducer(Properties properties);
}
