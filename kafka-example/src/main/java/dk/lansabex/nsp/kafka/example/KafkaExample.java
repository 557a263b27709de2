/*
 * Runs two round trips through one Kafka broker in this JVM, one per pair of factory services, and
 * prints each batch it reads back. main owns the broker, and sendAndReadBack only needs its
 * bootstrap servers, so the test reuses that method with a broker of its own. Within a round trip
 * the producer is closed before the consumer is made, so every record is on the broker before
 * reading starts. Each round trip uses a topic and consumer group of its own, so one batch never
 * shows up in the other.
 */
package dk.lansabex.nsp.kafka.example;

import dk.lansabex.nsp.kafka.clients.consumer.NSPConsumerConfig;
import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;
import dk.lansabex.nsp.kafka.services.consumer.ConsumerFactoryService;
import dk.lansabex.nsp.kafka.services.producer.ProducerFactoryService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Starts a Kafka broker on localhost, sends records through the NSP factory services (010) and
 * the plain ones (009), reads them back and prints them with their headers.
 */
public final class KafkaExample {

  /** The NSP settings of this program, given to its producer and its consumer alike. */
  static final Map<String, String> NSP_SETTINGS = Map.of(
      NSPProducerConfig.COMPONENT_NAME, "NSP Kafka example",
      NSPProducerConfig.COMPONENT_ABBREVIATION, "NKE",
      NSPProducerConfig.COMPONENT_VERSION, "1.0.0",
      NSPProducerConfig.SERVICE_NAME, "kafka-example",
      NSPConsumerConfig.COMPONENT_NAME, "NSP Kafka example",
      NSPConsumerConfig.COMPONENT_ABBREVIATION, "NKE",
      NSPConsumerConfig.COMPONENT_VERSION, "1.0.0",
      NSPConsumerConfig.SERVICE_NAME, "kafka-example");

  private KafkaExample() {
  }

  public static void main(String[] args) throws Exception {
    // Closing the broker also deletes its data folder; try-with-resources does this after both
    // round trips, or when either one throws.
    try (LocalKafkaBroker broker = LocalKafkaBroker.start()) {
      // The port is the one the broker actually bound, so it is only known once start() has
      // returned.
      String servers = broker.bootstrapServers();
      System.out.println("Kafka broker on " + servers);
      print("NSP factories (010)", sendAndReadBack(
          new dk.lansabex.nsp.kafka.provider.producer.KafkaProducerFactoryService(),
          new dk.lansabex.nsp.kafka.provider.consumer.KafkaConsumerFactoryService(),
          servers, "nsp-records", 3));
      print("plain factories (009)", sendAndReadBack(
          new dk.lansabex.nsp.kafka.services.producer.KafkaProducerFactoryService(),
          new dk.lansabex.nsp.kafka.services.consumer.KafkaConsumerFactoryService(),
          servers, "plain-records", 2));
    }
  }

  /**
   * Sends count records to the topic through a producer of the one factory and reads them back
   * through a consumer of the other. The producer gets its settings as a map, the consumer as
   * properties; both hold the NSP settings besides the Kafka ones.
   */
  static List<ConsumerRecord<String, String>> sendAndReadBack(ProducerFactoryService producers,
      ConsumerFactoryService consumers, String bootstrapServers, String topic, int count)
      throws Exception {
    // Map.of is unmodifiable, so the settings are copied into a HashMap before the bootstrap
    // servers are added; the copy also widens the values to Object.
    Map<String, Object> producerSettings = new HashMap<>(NSP_SETTINGS);
    producerSettings.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    try (Producer<String, String> producer =
        producers.createProducer(producerSettings, new StringSerializer(), new StringSerializer())) {
      // The get() blocks on each send, so every record is acknowledged before the producer closes.
      // With count 3 the values are "record 1 of 3" to "record 3 of 3", keyed key-1 to key-3.
      for (int i = 1; i <= count; i++) {
        producer.send(new ProducerRecord<>(topic, "key-" + i, "record " + i + " of " + count)).get();
      }
    }

    Properties consumerSettings = new Properties();
    // NSP_SETTINGS holds only strings, so they sit in the Properties as setProperty would put
    // them.
    consumerSettings.putAll(NSP_SETTINGS);
    consumerSettings.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    // The group id comes from the topic, for example "nsp-records-reader". The new group has no
    // committed offset, so without "earliest" it would start at the end of the topic and miss the
    // records written above.
    consumerSettings.setProperty(ConsumerConfig.GROUP_ID_CONFIG, topic + "-reader");
    consumerSettings.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    List<ConsumerRecord<String, String>> read = new ArrayList<>();
    try (Consumer<String, String> consumer = consumers.createConsumer(consumerSettings,
        new StringDeserializer(), new StringDeserializer())) {
      consumer.subscribe(List.of(topic));
      // Polling stops once count records are in, or after 60 seconds. On timeout the shorter list
      // is returned rather than an exception thrown, so callers see the shortfall in its size.
      long deadline = System.currentTimeMillis() + 60_000;
      while (read.size() < count && System.currentTimeMillis() < deadline) {
        consumer.poll(Duration.ofMillis(200)).forEach(read::add);
      }
    }
    return read;
  }

  private static void print(String title, List<ConsumerRecord<String, String>> records) {
    System.out.println();
    System.out.println(title + ": " + records.size() + " records read back");
    for (ConsumerRecord<String, String> record : records) {
      // Each record prints as topic/partition@offset key = value, for example "nsp-records/0@0
      // key-1 = record 1 of 3". The partition is 0 because the broker makes one-partition topics.
      System.out.println("  " + record.topic() + "/" + record.partition() + "@" + record.offset()
          + " " + record.key() + " = " + record.value());
      // A record with no headers gets a single "(no headers)" line; otherwise the loop below
      // prints each header's value decoded as UTF-8.
      if (!record.headers().iterator().hasNext()) {
        System.out.println("    (no headers)");
      }
      for (Header header : record.headers()) {
        System.out.println("    header " + header.key() + " = "
            + new String(header.value(), StandardCharsets.UTF_8));
      }
    }
  }
}
