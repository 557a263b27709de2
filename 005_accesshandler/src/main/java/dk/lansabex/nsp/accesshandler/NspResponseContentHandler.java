/*
 * Records the response body size on the request's access log entry, taking the write count from
 * whichever of the response's output stream or writer exists. The log entry must already be
 * attached under LOG_ENTRY, or setResSize is called on null.
 */
package dk.lansabex.nsp.accesshandler;

import dk.lansabex.nsp.accesshandler.io.NspServletOutputStream;
import dk.lansabex.nsp.accesshandler.io.NspWriter;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

import io.undertow.server.HttpServerExchange;

public class NspResponseContentHandler {

    private final HttpServerExchange exchange;

    public NspResponseContentHandler(HttpServerExchange exchange) {
        this.exchange = exchange;
    }


    public void handleResponse(final NspServletResponse nspServletResponse) {
        NspAccessLogEntry logEntry = exchange.getAttachment(HttpServerExchangeAttachments.LOG_ENTRY);
        NspServletOutputStream nspServletOutputStream = nspServletResponse.getNspServletOutputStream();
        NspWriter nspWriter = nspServletResponse.getNspWriter();

        long responseCount = 0;
        // The stream takes precedence over the writer. If neither exists or nothing was written,
        // the size is left untouched rather than set to zero.
        if (nspServletOutputStream != null) {
            responseCount = nspServletOutputStream.getWriteCount();
        } else if (nspWriter != null) {
            responseCount = nspWriter.getWriteCount();
        }

        if (responseCount > 0) {
            logEntry.setResSize(responseCount);
        }
    }
}
