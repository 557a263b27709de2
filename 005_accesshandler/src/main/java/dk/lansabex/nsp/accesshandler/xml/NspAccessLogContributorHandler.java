/*
 * Gives a chain handler the request's access log entry, fetched once from the exchange's
 * attachments when it is built, so subclasses can add data to it while visiting XML events.
 */
package dk.lansabex.nsp.accesshandler.xml;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

import io.undertow.server.HttpServerExchange;

/**
 * A servlet request handler that has access to the access log entry for the request being handled.
 */
public abstract class NspAccessLogContributorHandler extends NspServletRequestHandler {

	private final NspAccessLogEntry logEntry;

	public NspAccessLogContributorHandler(HttpServerExchange exchange) {
		logEntry = exchange.getAttachment(HttpServerExchangeAttachments.LOG_ENTRY);
	}

	/**
	 * @return the access log entry for the request being handled.
	 */
	public NspAccessLogEntry getLogEntry() {
		return logEntry;
	}
}
