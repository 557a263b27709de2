/*
 * Holds one parsed line of a configuration resource: either an identifier paired with a target, or
 * a lone identifier that maps to itself with isMapped false. compareTo uses only the identifier,
 * so two mappings with the same identifier compare equal whatever their targets.
 */
package dk.lansabex.nsp.accesshandler.config;

/**
 * A simple mapping class. Consists of an identifier and a mapping. The class
 * also provides a flag that determines if the identifier has a mapping or if
 * the identifier is mapped to itself
 *
 */
public class Mapping implements Comparable<Mapping> {
	private final String identifier;
	private final String mappedTo;
	private final boolean mapped;

	/**
	 * The mapping constructor, here the identifier is mapped to the specified
	 * mappedTo value
	 *
	 * @param identifier the identifier
	 * @param mappedTo the value the identifier is mapped to
	 */
	public Mapping(String identifier, String mappedTo) {
		this.identifier = identifier;
		this.mappedTo = mappedTo;
		this.mapped = true;
	}

	/**
	 * Constructor for creating a list of values, here the mappedTo will be the
	 * same value as the identifier and the mapped flag set to false
	 *
	 * @param identifier the identifier
	 */
	public Mapping(String identifier) {
		this.identifier = identifier;
		// mappedTo repeats the identifier, so getMappedTo gives a usable value for plain entries
		// as well as for mapped ones.
		this.mappedTo = identifier;
		this.mapped = false;
	}

	/**
	 * Get a flag showing if this is an actual mapping or a simple value
	 *
	 * @return true if this is an actual mapping
	 */
	public boolean isMapped() {
		return mapped;
	}

	/**
	 * The actual identifier
	 *
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The mapped value of the identifier
	 *
	 * @return the mapped value
	 */
	public String getMappedTo() {
		return mappedTo;
	}

	@Override
	public int compareTo(Mapping o) {
		// Natural String ordering is case-sensitive, so 'B' sorts before 'a'.
		return identifier.compareTo(o.identifier);
	}
}
