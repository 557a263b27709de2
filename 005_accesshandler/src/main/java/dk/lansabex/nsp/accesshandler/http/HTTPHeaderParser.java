/*
 * Copies request and response details of an Undertow exchange into the NspAccessLogEntry already
 * attached to it under LOG_ENTRY. handleRequestHeaders records the request target, scheme, port
 * and method, plus any configured headers. handleResponseHeaders records the status code and the
 * handling thread's name, so it belongs after the response code is set.
 */
package dk.lansabex.nsp.accesshandler.http;

import dk.lansabex.nsp.accesshandler.HttpServerExchangeAttachments;
import dk.lansabex.nsp.accesshandler.config.HTTPHeaderParserConfiguration;
import dk.lansabex.nsp.accesshandler.config.Mapping;
import dk.lansabex.nsp.accesshandler.log.NspAccessLogEntry;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;

public class HTTPHeaderParser
{
    /**
     * Built once when the class loads, so every exchange uses the same header mappings.
     */
    private static final HTTPHeaderParserConfiguration CONFIG = new HTTPHeaderParserConfiguration();

    public static void handleRequestHeaders(HttpServerExchange exchange)
    {
        NspAccessLogEntry logEntry = exchange.getAttachment(HttpServerExchangeAttachments.LOG_ENTRY);
        logEntry.setHost(exchange.getHostName());
        logEntry.setProtocol(exchange.getRequestScheme());
        logEntry.setPort(exchange.getHostPort());
        logEntry.setPath(exchange.getRequestPath());
        logEntry.setQuery(exchange.getQueryString());

        logEntry.setMethod(exchange.getRequestMethod().toString());

        HeaderMap requestHeaders = exchange.getRequestHeaders();
        // Only the first value of each configured header is logged, under its mapped name; headers
        // the request lacks are skipped.
        for (Mapping httpHeader : CONFIG.getMappings().values())
        {
            String headerValue = requestHeaders.getFirst(httpHeader.getIdentifier());
            if (headerValue != null)
            {
                logEntry.addHttpHeader(httpHeader.getMappedTo(), headerValue);
            }
        }
    }

    public static void handleResponseHeaders(HttpServerExchange exchange)
    {
        NspAccessLogEntry logEntry = exchange.getAttachment(HttpServerExchangeAttachments.LOG_ENTRY);
        logEntry.setCode(exchange.getResponseCode());
        logEntry.setThreadId(Thread.currentThread().getName());
    }

}
