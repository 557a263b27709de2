/*
 * Stand-in for SEAL's WSUTags: names of WS-Security utility (wsu) elements.
 */
package dk.sosi.seal.model.constants;

public interface WSUTags {
    String TIMESTAMP_PREFIXED = "wsu:Timestamp";
    String CREATED_PREFIXED = "wsu:Created";
}
