/*
 * Wraps a servlet input stream so the whole request body can be read into a pooled ReadWriteBuffer
 * and then consumed more than once. buffer() drains the delegate to its end and must run before
 * read, size, getBufferStats, makeInputStream or close, which all use the buffer it creates. read
 * consumes the buffer's own cursor, while each makeInputStream call starts a fresh pass from the
 * first byte.
 */
package dk.lansabex.nsp.accesshandler.io;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferStats;
import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

public class NspServletInputStream extends ServletInputStream
{
    private final ServletInputStream delegate;
    private ReadWriteBuffer requestBuffer;
    private long bytesRead;

    public NspServletInputStream(ServletInputStream delegate)
    {
        this.delegate = delegate;
    }

    public void buffer() throws IOException
    {
        requestBuffer = new ReadWriteBuffer();
        bytesRead = 0;
        int b = delegate.read();
        while (b != -1)
        {
            requestBuffer.write(b);
            b = delegate.read();
        }
    }

    public BufferStats getBufferStats()
    {
        return new BufferStats(requestBuffer);
    }

    public long size()
    {
        return requestBuffer.size();
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public InputStream makeInputStream()
    {
        return requestBuffer.makeInputStream();
    }

    @Override
    public void close() throws IOException
    {
        // Returns the buffer's blocks to the pool; the delegate stream stays open.
        requestBuffer.close();
    }

    @Override
    public boolean isFinished()
    {
        return requestBuffer == null ? delegate.isFinished() : bytesRead >= requestBuffer.size();
    }

    @Override
    public boolean isReady()
    {
        return delegate.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener)
    {
        delegate.setReadListener(readListener);
    }

    @Override
    public int read() throws IOException
    {
        int b = requestBuffer.read();
        if (b != -1)
        {
            bytesRead++;
        }
        return b;
    }
}
