/*
 * Stand-in for the library class dk.sosi.seal.model.constants.SAMLTags: local names of SAML 2.0
 * assertion (urn:oasis:names:tc:SAML:2.0:assertion) elements.
 */
package dk.sosi.seal.model.constants;

public interface SAMLTags {
    String ASSERTION = "Assertion";
}
