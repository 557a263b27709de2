/*
 * Stand-in for SEAL's SOAPTags: names of SOAP 1.1 envelope elements.
 */
package dk.sosi.seal.model.constants;

public interface SOAPTags {
    String HEADER_UNPREFIXED = "Header";
    String HEADER_PREFIXED = "soap:Header";
}
