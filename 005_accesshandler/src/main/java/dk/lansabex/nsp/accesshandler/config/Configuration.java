/*
 * Loads a class-path resource line by line into two stores: lines containing '=' become Properties
 * entries, and every other non-blank line not starting with '#' becomes a Mapping keyed by its
 * identifier. Subclasses pass the resource name to a constructor and then read values through
 * getProperties or getMappings, which return the same instances filled during construction.
 */
package dk.lansabex.nsp.accesshandler.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * An abstract configuration class. Provides the basic functionalities expected
 * from each configuration implementation.
 *
 * The configurations uses the same format as mappings and property files
 *
 */
abstract class Configuration {
	private final Map<String, Mapping> mappings = new HashMap<>();
	private final Properties properties = new Properties();

	/**
	 * The constructor reads the named configuration resource using the class loader of Configuration
	 *
	 * @param configurationFilename A filename to read the configuration from
	 * @throws IllegalStateException if the file is missing or an IO error occurs
	 */
	protected Configuration(final String configurationFilename) {
		this(configurationFilename, true);
	}

	/**
	 * The constructor reads the named configuration resource using the class loader of Configuration
	 *
	 * @param configurationFilename A filename to read the configuration from
	 * @param required true if the file must exist
	 * @throws IllegalStateException if a required file is missing or an IO error occurs
	 */
	protected Configuration(final String configurationFilename, final boolean required) {
		BufferedReader config = null;
		try {
			InputStream configurationStream = Configuration.class.getClassLoader().getResourceAsStream(configurationFilename);
			if (configurationStream == null) {
				if (required) {
					throw new IllegalStateException("NSP Access Handler configuration file '" + configurationFilename + "' not found in module");
				}
				// An optional missing file is read as empty, so both stores stay empty and every
				// lookup falls back to its default.
				configurationStream = new ByteArrayInputStream(new byte[0]);
			}
			config = new BufferedReader(new InputStreamReader(configurationStream, "utf-8"));

			final StringBuilder propertiesText = new StringBuilder();
			for (String line = config.readLine(); line != null; line = config.readLine()) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					if (line.contains("=")) {
						propertiesText.append(line).append('\n');
					} else {
						// The split needs at least one space on each side of '->': 'a -> b' gives
						// a mapped pair, 'a->b' stays one unmapped identifier, and 'a -> b -> c'
						// gives three parts and is rejected.
						final String[] mappingParts = line.split(" * ->  *");
						final Mapping mapping;
						if (mappingParts.length == 1) {
							mapping = new Mapping(line);
						}
						else if (mappingParts.length == 2) {
							mapping = new Mapping(mappingParts[0], mappingParts[1]);
						}
						else {
							throw new IllegalArgumentException("Malformed mapping in " + configurationFilename + ": " + line);
						}
						// A later line with the same identifier replaces the earlier mapping.
						mappings.put(mapping.getIdentifier(), mapping);
					}
				}
			}
			// Property lines are buffered and loaded together after the whole file is read, so
			// Properties.load escaping and key rules apply to them.
			properties.load(new StringReader(propertiesText.toString()));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			if (config != null) {
				try {
					// A close failure is ignored, so it never replaces an exception already
					// thrown.
					config.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Get the mappings
	 *
	 * @return the mappings
	 */
	public Map<String, Mapping> getMappings() {
		// The internal map itself is returned, so a caller's changes are seen by every later
		// reader of this configuration.
		return mappings;
	}

	/**
	 * Get the properties
	 *
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}
}
