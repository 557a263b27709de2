/*
 * A servlet input stream over a plain input stream, for handing test content to the handlers.
 * Counterpart of ServletOutputStreamWrapper.
 */
package dk.lansabex.nsp.accesshandler.utils;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ServletInputStreamWrapper extends ServletInputStream {

    private final InputStream inputStream;
    /**
     * Set by every read: true when that read returned -1, and false otherwise.
     */
    private boolean finished;

    public ServletInputStreamWrapper(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        int b = inputStream.read();
        // Before the first read this is false, even for an empty stream.
        finished = b < 0;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = inputStream.read(buffer, offset, length);
        finished = read < 0;
        return read;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public boolean isReady() {
        // Always true because the wrapped stream is read in blocking mode.
        return true;
    }

    /**
     * The listener is dropped, so asynchronous reads are never notified.
     */
    @Override
    public void setReadListener(ReadListener readListener) {
    }
}
