/*
 * Creates consumers for the ConsumerFactoryService interface by wrapping the given map or
 * properties in an NSPConsumerConfig and passing it, with the key and value deserializers when
 * supplied, to a new NSPKafkaConsumer. The four overloads differ only in the form of the config
 * and in whether deserializers are given. The class keeps no state, so each call yields a fresh
 * consumer.
 */
package dk.lansabex.nsp.kafka.provider.consumer;

import dk.lansabex.nsp.kafka.clients.consumer.NSPConsumerConfig;
import dk.lansabex.nsp.kafka.services.consumer.ConsumerFactoryService;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.Deserializer;

public class KafkaConsumerFactoryService implements ConsumerFactoryService {
	@Override
	public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs, Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
		return new NSPKafkaConsumer<>(new NSPConsumerConfig(configs), keyDeserializer, valueDeserializer);
	}

	@Override
	public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configs) {
		return new NSPKafkaConsumer<>(new NSPConsumerConfig(configs));
	}

	@Override
	public <K, V> Consumer<K, V> createConsumer(Properties properties, Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
		return new NSPKafkaConsumer<>(new NSPConsumerConfig(properties), keyDeserializer, valueDeserializer);
	}

	@Override
	public <K, V> Consumer<K, V> createConsumer(Properties properties) {
		return new NSPKafkaConsumer<>(new NSPConsumerConfig(properties));
	}
}
