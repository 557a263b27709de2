/*
 * Stand-in for SEAL's WSSETags: names of WS-Security (wsse) elements.
 */
package dk.sosi.seal.model.constants;

public interface WSSETags {
    String SECURITY = "Security";
    String SECURITY_PREFIXED = "wsse:Security";
}
