/*
 * Tests that the producer and consumer configs take their NSP-specific keys out of the settings
 * they are given and leave only the Kafka keys behind. The given Map or Properties is changed in
 * place and kept as the Kafka settings. The removed entries go into a separate set of NSP
 * properties.
 */
package dk.lansabex.nsp.kafka.clients.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dk.lansabex.nsp.kafka.clients.consumer.NSPConsumerConfig;
import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class NSPKafkaConfigTest {

  @Test
  void producerConfigTakesTheNspKeysOutOfTheGivenMap() {
    Map<String, Object> settings = new HashMap<>();
    settings.put("bootstrap.servers", "localhost:9092");
    settings.put(NSPProducerConfig.SERVICE_NAME, "svc");
    // A consumer-side key given to the producer config is still moved, and the number 2 comes back
    // as the string "2".
    settings.put(NSPConsumerConfig.COMPONENT_VERSION, 2);

    NSPProducerConfig config = new NSPProducerConfig(settings);

    assertEquals(Map.of("bootstrap.servers", "localhost:9092"), settings);
    assertSame(settings, config.getKafkaConfig());
    assertNull(config.getKafkaProperties());
    Properties nsp = new Properties();
    nsp.setProperty(NSPProducerConfig.SERVICE_NAME, "svc");
    nsp.setProperty(NSPConsumerConfig.COMPONENT_VERSION, "2");
    assertEquals(nsp, config.getNSPProperties());
  }

  @Test
  void consumerConfigTakesTheNspKeysOutOfTheGivenProperties() {
    Properties settings = new Properties();
    settings.setProperty("group.id", "readers");
    // nsp.kafkaesque is not one of the NSP keys, so it stays with the Kafka settings.
    settings.setProperty("nsp.kafkaesque", "kept");
    settings.setProperty(NSPConsumerConfig.COMPONENT_NAME, "reader");

    NSPConsumerConfig config = new NSPConsumerConfig(settings);

    Properties kafka = new Properties();
    kafka.setProperty("group.id", "readers");
    kafka.setProperty("nsp.kafkaesque", "kept");
    assertEquals(kafka, settings);
    assertSame(settings, config.getKafkaProperties());
    assertNull(config.getKafkaConfig());
    // A Properties object can be compared with a Map because Properties is a Hashtable, and
    // equality is decided by the entries.
    assertEquals(Map.of(NSPConsumerConfig.COMPONENT_NAME, "reader"), config.getNSPProperties());
  }
}
