/*
 * Creates producers for the ProducerFactoryService interface by wrapping the given map or
 * properties in an NSPProducerConfig and passing it, with the key and value serializers when
 * supplied, to a new NSPKafkaProducer. That producer attaches the NSP properties enabled at
 * construction to each record it sends. The class keeps no state, so each of the four overloads
 * returns a separate producer.
 */
package dk.lansabex.nsp.kafka.provider.producer;

import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;
import dk.lansabex.nsp.kafka.services.producer.ProducerFactoryService;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * <p>
 * The Kafka Factory Service for the Kafka Agnostic Interface.
 * </p>
 */
public class KafkaProducerFactoryService implements ProducerFactoryService {

	@Override
	public <K, V> Producer<K, V> createProducer(Map<String, Object> configs, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		return new NSPKafkaProducer<>(new NSPProducerConfig(configs), keySerializer, valueSerializer);
	}

	@Override
	public <K, V> Producer<K, V> createProducer(Map<String, Object> configs) {
		return new NSPKafkaProducer<>(new NSPProducerConfig(configs));
	}

	@Override
	public <K, V> Producer<K, V> createProducer(Properties properties, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		return new NSPKafkaProducer<>(new NSPProducerConfig(properties), keySerializer, valueSerializer);
	}

	@Override
	public <K, V> Producer<K, V> createProducer(Properties properties) {
		return new NSPKafkaProducer<>(new NSPProducerConfig(properties));
	}
}
