/*
 * Shares one broker across both tests: it is started before any test and closed after all of them.
 * Each test calls KafkaExample.sendAndReadBack with its own topic, so their records never mix. The
 * tests compare record values in send order, and headers as sorted "key=value" strings. The class
 * timeout of 120 seconds bounds each test above the 60-second read deadline.
 */
package dk.lansabex.nsp.kafka.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Round trips through a broker that the test starts on localhost. */
@Timeout(120)
class KafkaExampleTest {

  private static LocalKafkaBroker broker;

  @BeforeAll
  static void startBroker() throws Exception {
    broker = LocalKafkaBroker.start();
  }

  @AfterAll
  static void stopBroker() throws Exception {
    // If start() threw, the field is still null, and the after-all method still runs.
    if (broker != null) {
      broker.close();
    }
  }

  /**
   * The settings hold the producer's and the consumer's NSP keys; the shipped kafka.properties
   * switches on the producer's four, so only those arrive as headers, once each.
   */
  @Test
  void nspFactoriesDeliverRecordsWithTheSwitchedOnHeadersOnly() throws Exception {
    List<ConsumerRecord<String, String>> records = KafkaExample.sendAndReadBack(
        new dk.lansabex.nsp.kafka.provider.producer.KafkaProducerFactoryService(),
        new dk.lansabex.nsp.kafka.provider.consumer.KafkaConsumerFactoryService(),
        broker.bootstrapServers(), "nsp-test", 2);

    // With a single partition, records come back in the order they were sent.
    assertEquals(List.of("record 1 of 2", "record 2 of 2"), values(records));
    // headers() sorts its strings, so this list only passes if it is already in their sorted
    // order.
    List<String> switchedOn = List.of(
        NSPProducerConfig.COMPONENT_ABBREVIATION + "=NKE",
        NSPProducerConfig.COMPONENT_NAME + "=NSP Kafka example",
        NSPProducerConfig.COMPONENT_VERSION + "=1.0.0",
        NSPProducerConfig.SERVICE_NAME + "=kafka-example");
    for (ConsumerRecord<String, String> record : records) {
      assertEquals(switchedOn, headers(record));
    }
  }

  @Test
  void plainFactoriesDeliverRecordsWithoutHeaders() throws Exception {
    List<ConsumerRecord<String, String>> records = KafkaExample.sendAndReadBack(
        new dk.lansabex.nsp.kafka.services.producer.KafkaProducerFactoryService(),
        new dk.lansabex.nsp.kafka.services.consumer.KafkaConsumerFactoryService(),
        broker.bootstrapServers(), "plain-test", 1);

    assertEquals(List.of("record 1 of 1"), values(records));
    // get(0) throws when nothing was read, so the test fails before the header check.
    assertEquals(List.of(), headers(records.get(0)));
  }

  private static List<String> values(List<ConsumerRecord<String, String>> records) {
    return records.stream().map(ConsumerRecord::value).collect(Collectors.toList());
  }

  /**
   * Sorting makes the check independent of the header order on the wire; a repeated header would
   * appear twice and fail the comparison.
   */
  private static List<String> headers(ConsumerRecord<String, String> record) {
    return StreamSupport.stream(record.headers().spliterator(), false)
        .map(h -> h.key() + "=" + new String(h.value(), StandardCharsets.UTF_8))
        .sorted().collect(Collectors.toList());
  }
}
