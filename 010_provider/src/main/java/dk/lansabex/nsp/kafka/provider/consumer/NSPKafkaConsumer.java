package dk.lansabex.nsp.kafka.provider.consumer;

import dk.lansabex.nsp.kafka.clients.consumer.NSPConsumerConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * <p>
 * NSP Kafka Consumer: a Kafka Consumer built from the Kafka settings of a NSPConsumerConfig, which
 * holds no NSP properties.
 * </p>
 *
 * @param <K>
 *            the type of the key to consume
 * @param <V>
 *            the type of the value to consume
 */
public class NSPKafkaConsumer<K, V> extends KafkaConsumer<K, V> {

	/**
	 * <p>
	 * Constructs a NSPKafkaConsumer with the specified NSPConsumerConfig, Deserializer for the key and the Deserializer for the value
	 * </p>
	 *
	 * @param config
	 *            the NSPConsumerConfig
	 * @param keyDeserializer
	 *            the Deserializer for the key
	 * @param valueDeserializer
	 *            the Deserializer for the value
	 */
	public NSPKafkaConsumer(NSPConsumerConfig config, Deserializer<K> keyDeserializer, Deserializer<V> valueDeserializer) {
		super(kafkaConfig(config), keyDeserializer, valueDeserializer);
	}

	/**
	 * <p>
	 * Constructs a NSPKafkaConsumer with the specified NSPConsumerConfig
	 * </p>
	 *
	 * @param config
	 *            the NSPConsumerConfig
	 */
	public NSPKafkaConsumer(NSPConsumerConfig config) {
		super(kafkaConfig(config));
	}

	/**
	 * As for the producer, a Map config wins over Properties; with neither, construction fails.
	 */
	private static Map<String, Object> kafkaConfig(NSPConsumerConfig config) {
		if (config.getKafkaConfig() != null) {
			return config.getKafkaConfig();
		} else if (config.getKafkaProperties() != null) {
			Map<String, Object> kafkaConfig = new HashMap<>();
			for (String name : config.getKafkaProperties().stringPropertyNames()) {
				kafkaConfig.put(name, config.getKafkaProperties().getProperty(name));
			}
			return kafkaConfig;
		}
		throw new IllegalArgumentException("No configuration was provided for the Kafka Consumer");
	}
}
