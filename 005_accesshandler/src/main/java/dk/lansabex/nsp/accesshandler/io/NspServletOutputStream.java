/*
 * Holds back everything written to a servlet output stream in a pooled ReadWriteBuffer, so the
 * response can be inspected and optionally swapped before it reaches the client. Writes only fill
 * responseBuffer, and nothing goes to the delegate until flushBuffer. That method sends either the
 * replacement set by replaceResponse or the original bytes, then returns both buffers to the pool.
 * close() is deferred: it only records the request, and flushBuffer closes the delegate
 * afterwards.
 */
package dk.lansabex.nsp.accesshandler.io;

import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.InputStream;

public class NspServletOutputStream extends ServletOutputStream
{
    private final ServletOutputStream delegate;
    private final ReadWriteBuffer responseBuffer;
    /**
     * Set by close() and read in flushBuffer to decide whether the delegate is closed after
     * flushing.
     */
    private boolean closed = false;

    private ReadWriteBuffer modifiedResponseBuffer;

    public NspServletOutputStream(ServletOutputStream delegate) throws IOException
    {
        this.delegate = delegate;
        this.responseBuffer = new ReadWriteBuffer();
    }

    public void flushBuffer() throws IOException
    {
        try
        {
            if (modifiedResponseBuffer != null)
            {
                int b = modifiedResponseBuffer.read();
                while (b != -1)
                {
                    delegate.write(b);
                    b = modifiedResponseBuffer.read();
                }
            }
            else
            {
                int b = responseBuffer.read();
                while (b != -1)
                {
                    delegate.write(b);
                    b = responseBuffer.read();
                }
            }
        }
        finally
        {
            responseBuffer.close();
            if (modifiedResponseBuffer != null)
            {
                modifiedResponseBuffer.close();
            }

            delegate.flush();
            if (closed)
            {
                delegate.close();
            }
        }
    }

    /**
     * Counts the bytes flushBuffer will send: the replacement's size once one is set, otherwise
     * the original's.
     */
    public long getWriteCount()
    {
        if (modifiedResponseBuffer != null)
        {
            return modifiedResponseBuffer.size();
        }
        return responseBuffer.size();
    }

    public InputStream makeInputStream()
    {
        return responseBuffer.makeInputStream();
    }

    public void replaceResponse(ReadWriteBuffer modifiedResponseBuffer)
    {
        this.modifiedResponseBuffer = modifiedResponseBuffer;
    }

    @Override
    public boolean isReady()
    {
        return delegate.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener)
    {
        delegate.setWriteListener(writeListener);
    }

    @Override
    public void write(int b) throws IOException
    {
        responseBuffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (off > b.length) || (len < 0) ||
                   ((off + len) > b.length) || ((off + len) < 0))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return;
        }

        for (int i = 0; i < len; i++)
        {
            responseBuffer.write(b[off + i]);
        }
    }

    @Override
    public void close() throws IOException
    {
        closed = true;
    }
}
