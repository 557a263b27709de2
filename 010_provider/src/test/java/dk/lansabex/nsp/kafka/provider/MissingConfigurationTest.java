/*
 * Checks that the Kafka producer and consumer wrappers throw IllegalArgumentException when their
 * config offers neither a Map nor Properties of Kafka settings. Anonymous subclasses override
 * getKafkaConfig to return null, which hides the empty map passed in. The configs were built from
 * a map, so they hold no Properties either.
 */
package dk.lansabex.nsp.kafka.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import dk.lansabex.nsp.kafka.clients.consumer.NSPConsumerConfig;
import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;
import dk.lansabex.nsp.kafka.provider.consumer.NSPKafkaConsumer;
import dk.lansabex.nsp.kafka.provider.producer.NSPKafkaProducer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MissingConfigurationTest {

  /** Built from a map, these configs hold no Properties; with their map gone they hold nothing. */
  @Test
  void producerAndConsumerRefuseAConfigWithoutKafkaSettings() {
    NSPProducerConfig producerConfig = new NSPProducerConfig(new HashMap<>()) {
      @Override
      public Map<String, Object> getKafkaConfig() {
        return null;
      }
    };
    NSPConsumerConfig consumerConfig = new NSPConsumerConfig(new HashMap<>()) {
      @Override
      public Map<String, Object> getKafkaConfig() {
        return null;
      }
    };

    assertThrows(IllegalArgumentException.class, () -> new NSPKafkaProducer<>(producerConfig));
    // For the consumer, the exception comes from kafkaConfig, which is evaluated as the argument
    // to the superclass constructor.
    assertThrows(IllegalArgumentException.class, () -> new NSPKafkaConsumer<>(consumerConfig));
  }
}
