/*
 * Holds one stored state record: its id, version, creation time, topic, optional person
 * identifier, a data payload and a client reference id. Jackson maps it to and from JSON and
 * ignores unknown properties when reading. Every setter returns this, so a record can be built in
 * one chained expression. The two JSON helpers at the end turn a whole record into a JSON string
 * and back.
 */
package dk.lansabex.nsp.maternity.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dk.lansabex.nsp.maternity.configuration.jackson.LocalDateTimeToStringConverter;
import dk.lansabex.nsp.maternity.configuration.jackson.StringToLocalDatetimeConverter;

import java.time.LocalDateTime;

/**
 * This class is a Model used to write state to ClientStateIDWS
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {
	private Long id;

	/**
	 * Marked as a required JSON property; being an int, it reads 0 on a record that was built but
	 * never given a version.
	 */
	@JsonProperty(required = true)
	private int version;

	/**
	 * Written and read as a string through the two converter classes named here, not through
	 * Jackson's own date handling.
	 */
	@JsonSerialize(converter = LocalDateTimeToStringConverter.class)
	@JsonDeserialize(converter = StringToLocalDatetimeConverter.class)
	private LocalDateTime created;

	@JsonProperty(required = true)
	private String topic;

	private String personIdentifier;
	
	/**
	 * Holds another object that is already serialized to JSON, so the payload sits inside this
	 * record's JSON as a plain string value.
	 */
	@JsonProperty(required = true)
	private String data;

	@JsonProperty(required = true)
	private String clientReferenceId;

	public Long getId() {
		return id;
	}

	public Configuration setId(Long id) {
		this.id = id;
		return this;
	}

	public int getVersion() {
		return version;
	}

	public Configuration setVersion(int version) {
		this.version = version;
		return this;
	}

	public LocalDateTime getCreated() {
		return created;
	}

	public Configuration setCreated(LocalDateTime created) {
		this.created = created;
		return this;
	}

	public String getTopic() {
		return topic;
	}

	public Configuration setTopic(String topic) {
		this.topic = topic;
		return this;
	}

	public String getData() {
		return data;
	}

	public Configuration setData(String data) {
		this.data = data;
		return this;
	}

	public String getPersonIdentifier() {
		return personIdentifier;
	}

	public Configuration setPersonIdentifier(String personIdentifier) {
		this.personIdentifier = personIdentifier;
		return this;
	}

	public String getClientReferenceId() {
		return clientReferenceId;
	}

	public Configuration setClientReferenceId(String clientReferenceId) {
		this.clientReferenceId = clientReferenceId;
		return this;
	}

	/**
	 * Builds a new ObjectMapper on every call, so settings of any mapper used elsewhere do not
	 * apply; created still goes through its converter.
	 */
	public String toJsonString() throws JsonProcessingException {
    	ObjectMapper objectMapper = new ObjectMapper();
    	return objectMapper.writeValueAsString(this);
    }
	
	/**
	 * Also uses a fresh ObjectMapper; malformed JSON or a type mismatch surfaces as
	 * JsonProcessingException to the caller.
	 */
	public static Configuration fromJsonString(String jsonString) throws JsonProcessingException {
    	ObjectMapper objectMapper = new ObjectMapper();
    	return objectMapper.readValue(jsonString, Configuration.class);
    }
}
