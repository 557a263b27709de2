/*
 * Lets Spring configuration ask whether a client uses DGWS.
 */
package dk.lansabex.nsp.maternity.facade.common.spring;

public interface ClientType {
  boolean isDGWS();
}
