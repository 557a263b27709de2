/*
 * Gathers the details of one service call through setters and add methods, then writes them into a
 * caller-supplied JSON object builder with build(). Each scalar field is written only when set:
 * null objects and zero numbers are skipped. The header and attribute maps are TreeMaps, so their
 * members come out sorted by name. A repeated name overwrites the earlier value, except in the
 * JSON attribute map, which keeps every value. A nested "stats" object is always written, and a
 * random UUID fixed at construction goes out as "reqUUID".
 */
package dk.lansabex.nsp.accesshandler.log;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferStats;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Container for details on NSP Service calls.
 */
public class NspAccessLogEntry {
    private Duration duration;
    private ZonedDateTime time;
    private String method;
    private int code;
    private String threadId;
    /**
     * Sizes start at -1, and build() skips them only when they are 0, so a size that was never set
     * is written as -1.
     */
    private long reqSize = -1L;
    private long resSize = -1L;
    /**
     * The getters below return these maps themselves, so entries put through them are written by
     * build() just like those from the add methods. The web token map can only be filled that way.
     */
    private Map<String, String> httpHeaders;
    private Map<String, String> soapHeaders;
    private Map<String, List<String>> jsonAttributes;
    private Map<String, String> idCardAttributes;
    private Map<String, String> jsonWebTokenAttributes;
    private Duration handlerDuration;
    private String host;
    private String protocol;
    private int port;
    private String path;
    private String query;
    private BufferStats buffer;
    private Map<String, Duration> timing;
    /**
     * Fixed per instance, so every build() of the same entry writes the same reqUUID.
     */
    private final UUID requestUUID = UUID.randomUUID();

    public NspAccessLogEntry() {
        this.httpHeaders = new TreeMap<>();
        this.soapHeaders = new TreeMap<>();
        this.jsonAttributes = new TreeMap<>();
        this.idCardAttributes = new TreeMap<>();
        this.jsonWebTokenAttributes = new TreeMap<>();
        this.timing = new TreeMap<>();
    }

    /**
     * Fills the given builder rather than creating one, so the caller can add more members to it,
     * as ScheduledNspAccessLogger does with "audit". A null key or value in any of the maps makes
     * the jakarta.json add call throw NullPointerException.
     */
    public void build(JsonObjectBuilder builder) {
        // Zero is taken as unset, so a status code of 0 is never written.
        if (code != 0) {
            builder.add("code", code);
        }

        // toMillis() truncates, so a duration of 1999 microseconds is written as 1.
        if(duration!= null){
            // Make milliseconds
            builder.add("duration", duration.toMillis());
        }

        if (!httpHeaders.isEmpty()) {
            JsonObjectBuilder httpHeadersBuilder = Json.createObjectBuilder();
            for (Map.Entry<String, String> httpHeader : httpHeaders.entrySet()) {
                httpHeadersBuilder.add(httpHeader.getKey(), httpHeader.getValue());
            }
            builder.add("httpHeaders", httpHeadersBuilder);
        }

        if (host != null) {
            builder.add("httpHost", host);
        }

        if(!idCardAttributes.isEmpty()) {
            JsonObjectBuilder idCardAttributesBuilder = Json.createObjectBuilder();
            for (Map.Entry<String, String> idCardAttribute : idCardAttributes.entrySet()) {
                idCardAttributesBuilder.add(idCardAttribute.getKey(), idCardAttribute.getValue());
            }
            builder.add("idCardAttributes", idCardAttributesBuilder);
        }

        if (!jsonWebTokenAttributes.isEmpty()) {
            JsonObjectBuilder jsonWebTokenAttributesBuilder = Json.createObjectBuilder();
            for (Map.Entry<String, String> jsonWebTokenAttribute : jsonWebTokenAttributes.entrySet()) {
                jsonWebTokenAttributesBuilder.add(jsonWebTokenAttribute.getKey(), jsonWebTokenAttribute.getValue());
            }
            builder.add("jsonWebTokenAttributes", jsonWebTokenAttributesBuilder);
        }

        if (method != null) {
            builder.add("method", method);
        }

        if (path != null) {
            builder.add("path", path);
        }

        if(query != null){
            builder.add("query", query);
        }

        // A port of 0 is treated as unset, the same as the code field.
        if(port != 0){
            builder.add("port", port);
        }

        if (protocol != null){
            builder.add("protocol", protocol);
        }

        if(reqSize != 0){
            builder.add("reqSize", reqSize);
        }

        if(resSize != 0){
            builder.add("resSize", resSize);
        }

        if (!soapHeaders.isEmpty()) {
            JsonObjectBuilder soapHeadersBuilder = Json.createObjectBuilder();
            for (Map.Entry<String, String> soapHeader : soapHeaders.entrySet()) {
                soapHeadersBuilder.add(soapHeader.getKey(), soapHeader.getValue());
            }
            builder.add("soapHeaders", soapHeadersBuilder);
        }

        if (!jsonAttributes.isEmpty()) {
            JsonObjectBuilder jsonAttributesBuilder = Json.createObjectBuilder();
            for (Map.Entry<String, List<String>> jsonAttribute : jsonAttributes.entrySet()) {
                // One value is written as a plain string and several as an array in insertion
                // order: key "a" with ["x"] gives "a":"x", and with ["x","y"] gives "a":["x","y"].
                if (jsonAttribute.getValue().size() == 1) {
                    jsonAttributesBuilder.add(jsonAttribute.getKey(), jsonAttribute.getValue().get(0));
                } else {
                    JsonArrayBuilder jsonAttributeArrayBuilder = Json.createArrayBuilder();
                    for (String value : jsonAttribute.getValue()) {
                        jsonAttributeArrayBuilder.add(value);
                    }
                    jsonAttributesBuilder.add(jsonAttribute.getKey(), jsonAttributeArrayBuilder);
                }
            }
            builder.add("jsonAttributes", jsonAttributesBuilder);
        }

        if(threadId != null) {
            builder.add("threadId", threadId);
        }

        if(time != null) {
            // Written with the offset but without a zone ID, which is the form
            // ISO_OFFSET_DATE_TIME produces.
            builder.add("time", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time));
        }

        // Unlike the other groups, "stats" is added even when empty, so the output always has this
        // member.
        JsonObjectBuilder statsBuilder = Json.createObjectBuilder();
        if(handlerDuration != null) {
            statsBuilder.add("handlerDuration", handlerDuration.toMillis());
        }
        // Each timing name gets "Duration" appended, so addTiming("parse", Duration.ofMillis(12))
        // becomes "parseDuration": 12, in sorted name order.
        for(Map.Entry<String, Duration> duration : timing.entrySet()) {
            statsBuilder.add(duration.getKey() + "Duration", duration.getValue().toMillis());
        }
        // All four buffer members are written together or not at all, depending only on whether a
        // BufferStats was set.
        BufferStats bufferStats = getBufferStats();
        if(bufferStats != null) {
            statsBuilder.add("bufferAllocated", bufferStats.isBufferAllocated());
            statsBuilder.add("usedBuffers", bufferStats.getNumUsedBuffers());
            statsBuilder.add("activeBuffersInPool", bufferStats.getNumActiveBuffers());
            statsBuilder.add("idleBuffersInPool", bufferStats.getNumIdleBuffers());
        }
        builder.add("stats", statsBuilder);

        if(requestUUID != null) {
            builder.add("reqUUID", requestUUID.toString());
        }
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setTime(ZonedDateTime time) {
        this.time = time;
    }

    public ZonedDateTime getTime() {
        return time;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * Pass 0 to leave the size out of build() output; -1 is written as it is.
     */
    public void setReqSize(long reqSize) {
        this.reqSize = reqSize;
    }

    public long getReqSize() {
        return reqSize;
    }

    public void setResSize(long resSize) {
        this.resSize = resSize;
    }

    public long getResSize() {
        return resSize;
    }

    /**
     * A later value for the same header name replaces the earlier one; the same holds for SOAP
     * headers and ID card attributes.
     */
    public void addHttpHeader(String headerName, String headerValue) {
        this.httpHeaders.put(headerName, headerValue);
    }

    public void addSoapHeader(String headerName, String headerValue) {
        this.soapHeaders.put(headerName, headerValue);
    }

    /**
     * Appends rather than replaces, creating a LinkedList on first use, so a repeated key keeps
     * all its values in the order they were added.
     */
    public void addJsonAttribute(String key, String value) {
        this.jsonAttributes.computeIfAbsent(key, k -> new LinkedList<>()).add(value);
    }

    public void addIdCardAttribute(String attributeName, String attributeValue) {
        this.idCardAttributes.put(attributeName, attributeValue);
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public Map<String, String> getSoapHeaders() {
        return soapHeaders;
    }

    public Map<String, List<String>> getJsonAttributes() {
        return jsonAttributes;
    }

    public Map<String, String> getIdCardAttributes() {
        return idCardAttributes;
    }

    public Map<String, String> getJSONWebTokenAttributes() {
        return jsonWebTokenAttributes;
    }

    public void setHandlerDuration(Duration handlerDuration) {
        this.handlerDuration = handlerDuration;
    }

    public Duration getHandlerDuration() {
        return handlerDuration;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setBufferStats(BufferStats buffer) {
        this.buffer = buffer;
    }

    public BufferStats getBufferStats() {
        return buffer;
    }

    /**
     * A repeated key keeps only the latest duration.
     */
    public void addTiming(String key, Duration duration) {
        timing.put(key, duration);
    }

    public UUID getRequestUUID() {
        return this.requestUUID;
    }
}
