/*
 * What the MTOM test web service echoes: a timestamp and a block of binary data.
 */
package dk.lansabex.nsp.accesshandler.security.ws;

public class Payload {

    private long timestamp;
    private byte[] data;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
