package dk.lansabex.nsp.kafka.services.consumer;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * This service is used to return a new consumer object.
 */
public interface ConsumerFactoryService {

  /**
   * Creates a new Consumer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param keyDeserializer Deserializer to use for the key.
   * @param valueDeserializer Deserializer to use for the value.
   * @param configs The properties to pass to the consumer.
   * @return The new Consumer object.
   */
  public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs,
                                              Deserializer<K> keyDeserializer,
                                              Deserializer<V> valueDeserializer);

  /**
   * Creates a new Consumer from the given map.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param configs The consumer config map to create a new consumer from.
   * @return The new Consumer object.
   */
  public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs);
  
  /**
   * Creates a new Consumer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param keyDeserializer Deserializer to use for the key.
   * @param valueDeserializer Deserializer to use for the value.
   * @param properties The properties to pass to the consumer.
   * @return The new Consumer object.
   */
  public <K, V> Consumer<K, V> createConsumer(Properties properties,
                                              Deserializer<K> keyDeserializer,
                                              Deserializer<V> valueDeserializer);

  /**
   * Creates a new Consumer from the given arguments.
   * 
   * @param <K> The key type.
   * @param <V> The value type.
   * @param properties The properties to pass to the consumer.
   * @return The new Consumer object.
   */
  public <K, V> Consumer<K, V> createConsumer(Properties properties);
}
