/*
 * Implements Credentials with an apply that ignores the given SOAP message and leaves it
 * unchanged.
 */
package dk.lansabex.nsp.maternity.auth.model;

import javax.xml.soap.SOAPMessage;

public class DGWSCredentials implements Credentials {

	/**
	 * Simple implementation returning null.
	 */
	@Override
	public <T extends SOAPMessage> T apply(T message) {
		return null;
	}

}
