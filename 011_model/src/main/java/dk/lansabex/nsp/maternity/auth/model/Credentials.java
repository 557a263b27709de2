package dk.lansabex.nsp.maternity.auth.model;

import javax.xml.soap.SOAPMessage;

/**
 * <p>
 * implement this interface and apply() an own Authentication process to a
 * message
 */
public interface Credentials {

	<T extends SOAPMessage> T apply(T message);
}
