/*
 * Wraps a KafkaProducer and adds selected NSP properties as headers to every record it sends. Each
 * constructor builds the inner producer from the config's Kafka map if present, otherwise from its
 * Kafka properties. It then filters the config's NSP properties against a classpath
 * kafka.properties file, keeping only keys that file sets to true. The kept entries live in
 * producerProperties and are not changed after construction. Both send overloads append them as
 * headers, and every other method delegates unchanged.
 */
package dk.lansabex.nsp.kafka.provider.producer;

import dk.lansabex.nsp.kafka.clients.producer.NSPProducerConfig;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.ProducerFencedException;
import org.apache.kafka.common.serialization.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * NSP Kafka Producer which wraps the Kafka Producer to add NSP specific properties.
 * </p>
 *
 * @param <K>
 *            the type of the key to produce
 * @param <V>
 *            the type of the value to produce
 */
public class NSPKafkaProducer<K, V> implements Producer<K, V> {

	private static final Logger LOG = LoggerFactory.getLogger(NSPKafkaProducer.class);

	private final Producer<K, V> producer;

	/**
	 * Holds the NSP properties that were enabled. It stays empty when kafka.properties is absent,
	 * enables no key, or fails to load.
	 */
	private final Properties producerProperties = new Properties();

	/**
	 * <p>
	 * Constructs a NSPKafkaProducer with the specified NSPProducerConfig, Serializer for the key and the Serializer for the value
	 * </p>
	 *
	 * @param config
	 *            the NSPProducerConfig
	 * @param keySerializer
	 *            the Serializer to serialize the key
	 * @param valueSerializer
	 *            the Serializer to serialize the value
	 */
	public NSPKafkaProducer(NSPProducerConfig config, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
		// The Kafka map wins when both forms are set. With neither set, construction fails before
		// any filtering is done.
		if (config.getKafkaConfig() != null) {
			this.producer = new KafkaProducer<>(config.getKafkaConfig(), keySerializer, valueSerializer);
		} else if (config.getKafkaProperties() != null) {
			this.producer = new KafkaProducer<>(config.getKafkaProperties(), keySerializer, valueSerializer);
		} else {
			throw new IllegalArgumentException("No configuration was provided for the Kafka Producer");
		}
		// Filtering catches its own exceptions, so a missing or broken kafka.properties never
		// stops the producer from being built.
		filterConfigProperties(config);
	}

	/**
	 * <p>
	 * Constructs a NSPKafkaProducer with the specified NSPProducerConfig
	 * </p>
	 *
	 * @param config
	 *            the NSPProducerConfig
	 */
	public NSPKafkaProducer(NSPProducerConfig config) {

		if (config.getKafkaConfig() != null) {
			this.producer = new KafkaProducer<>(config.getKafkaConfig());
		} else if (config.getKafkaProperties() != null) {
			this.producer = new KafkaProducer<>(config.getKafkaProperties());
		} else {
			throw new IllegalArgumentException("No configuration was provided for the Kafka Producer");
		}
		filterConfigProperties(config);
	}

	private void filterConfigProperties(NSPProducerConfig config) {
		try {
			Properties enabledProperties = new Properties();
			try (InputStream resource = getClass().getClassLoader().getResourceAsStream("kafka.properties")) {
				if (resource != null) {
					LOG.info("NSP Kafka properties found. The following properties will be added as headers:");
					enabledProperties.load(resource);
					for (Map.Entry<Object, Object> producerProperty : config.getNSPProperties().entrySet()) {
						// A key counts only if kafka.properties sets it to "true" in any letter
						// case; absent keys default to "false". For example, with a=true and b=no
						// in the file, NSP properties a=1, b=2 and c=3 keep only a=1.
						if (enabledProperties.getProperty(producerProperty.getKey().toString(), "false").equalsIgnoreCase("true")) {
							LOG.info("\t" + producerProperty.getKey() + "=" + producerProperty.getValue());
							producerProperties.put(producerProperty.getKey(), producerProperty.getValue());
						}
					}
				} else {
					LOG.warn(
							"NSP Kafka properties not found. The module does not contain a 'kafka.properties' file, no NSP properties will be added to the records produced.");
				}
			}
		} catch (Exception e) {
			// Clears any entries copied before the failure, so records never get a partial set of
			// headers.
			producerProperties.clear();
			LOG.error("Could not load kafka.properties from module, no NSP properties will be added to the records produced.", e);
		}
	}

	/**
	 * Only the send methods differ from the wrapped producer; transaction, flush, metadata and
	 * close calls pass straight through.
	 */
	@Override
	public void initTransactions() {
		producer.initTransactions();
	}

	@Override
	public void beginTransaction() throws ProducerFencedException {
		producer.beginTransaction();
	}

	@Override
	public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String consumerGroupId) throws ProducerFencedException {
		producer.sendOffsetsToTransaction(offsets, consumerGroupId);
	}

	@Override
	public void commitTransaction() throws ProducerFencedException {
		producer.commitTransaction();
	}

	@Override
	public void abortTransaction() throws ProducerFencedException {
		producer.abortTransaction();
	}

	@Override
	public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
		// The headers are added to the caller's record object before delegating, so the inner
		// producer sends them with it.
		addPropertiesToRecord(record);
		return producer.send(record);
	}

	@Override
	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		addPropertiesToRecord(record);
		return producer.send(record, callback);
	}

	@Override
	public void flush() {
		producer.flush();
	}

	@Override
	public List<PartitionInfo> partitionsFor(String topic) {
		return producer.partitionsFor(topic);
	}

	@Override
	public Map<MetricName, ? extends Metric> metrics() {
		return producer.metrics();
	}

	@Override
	public void close() {
		producer.close();
	}

	@Override
	public void close(long timeout, TimeUnit timeUnit) {
		producer.close(timeout, timeUnit);
	}

	private void addPropertiesToRecord(ProducerRecord<K, V> record) {
		// Adds one header per enabled property. Since Kafka headers allow duplicate keys, an
		// existing header of the same name is kept rather than replaced.
		for (Map.Entry<Object, Object> property : producerProperties.entrySet()) {
			try {
				// Converts keys and values with toString and encodes values as UTF-8, which every
				// JVM must support. The checked exception therefore cannot arise in practice and
				// is rethrown unchecked.
				record.headers().add(property.getKey().toString(), property.getValue().toString().getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
