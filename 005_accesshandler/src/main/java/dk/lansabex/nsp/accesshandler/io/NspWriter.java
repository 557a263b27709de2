/*
 * Character counterpart of NspServletOutputStream: text written here is encoded with the given
 * encoding into a pooled ReadWriteBuffer instead of going to the response PrintWriter. flushBuffer
 * first flushes the encoder, then decodes either the replacement buffer or the original bytes with
 * the same encoding. It writes the resulting characters to the delegate and finally returns the
 * buffers to the pool. close() only marks the writer closed; the delegate is closed later by
 * flushBuffer.
 */
package dk.lansabex.nsp.accesshandler.io;

import dk.lansabex.nsp.accesshandler.io.buffer.ReadWriteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

public class NspWriter extends Writer
{
    private final PrintWriter delegate;
    private final String encoding;
    private final ReadWriteBuffer responseBuffer;
    /**
     * Encodes characters into responseBuffer through OutputStreamWrapper; it may hold characters
     * back until flushed, which is why flushBuffer calls flush first.
     */
    private final OutputStreamWriter bufferWriter;

    private ReadWriteBuffer modifiedResponseBuffer;
    private boolean closed = false;

    public NspWriter(PrintWriter delegate, String encoding) throws IOException
    {
        this.delegate = delegate;
        this.encoding = encoding;

        this.responseBuffer = new ReadWriteBuffer();
        this.bufferWriter = new OutputStreamWriter(new OutputStreamWrapper(responseBuffer), encoding);
    }

    public void flushBuffer() throws IOException
    {
        flush(); // Flush what we have buffered to a buffer

        try
        {
            if (modifiedResponseBuffer != null)
            {
                // A replacement buffer must hold bytes in this same encoding, since it is decoded
                // with it; closing the reader leaves the pooled blocks alone, as
                // InputStreamWrapper keeps InputStream's no-op close.
                try (InputStreamReader in = new InputStreamReader(new InputStreamWrapper(modifiedResponseBuffer), encoding))
                {
                    // Copies in chunks of up to 1024 characters rather than one character at a
                    // time.
                    char[] charBuffer = new char[1024];
                    int len = in.read(charBuffer);
                    while (len != -1)
                    {
                        delegate.write(charBuffer, 0, len);
                        len = in.read(charBuffer);
                    }
                }
            }
            else
            {
                try (InputStreamReader in = new InputStreamReader(new InputStreamWrapper(responseBuffer), encoding))
                {
                    char[] charBuffer = new char[1024];
                    int len = in.read(charBuffer);
                    while (len != -1)
                    {
                        delegate.write(charBuffer, 0, len);
                        len = in.read(charBuffer);
                    }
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
     * Reports bytes after encoding, not characters, so with a multi-byte encoding one character
     * can count as several.
     */
    public long getWriteCount()
    {
        if (modifiedResponseBuffer != null)
        {
            return modifiedResponseBuffer.size();
        }
        return responseBuffer.size();
    }

    /**
     * Flushes the encoder first, so the stream holds every character written so far.
     */
    public InputStream makeInputStream() throws IOException
    {
        flush();
        return responseBuffer.makeInputStream();
    }

    public void replaceResponse(ReadWriteBuffer modifiedResponseBuffer)
    {
        this.modifiedResponseBuffer = modifiedResponseBuffer;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        bufferWriter.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        // After close the encoder is closed and would throw on flush, so flush is skipped; close
        // has already flushed everything.
        if (!closed)
        {
            bufferWriter.flush();
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing bufferWriter also closes OutputStreamWrapper, which keeps OutputStream's no-op
        // close, so the buffered bytes survive until flushBuffer.
        closed = true;
        bufferWriter.flush();
        bufferWriter.close();
    }

    private static class OutputStreamWrapper extends OutputStream
    {
        private final ReadWriteBuffer buffer;

        public OutputStreamWrapper(ReadWriteBuffer buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public void write(int b) throws IOException
        {
            buffer.write(b);
        }
    }

    private static class InputStreamWrapper extends InputStream
    {
        private final ReadWriteBuffer buffer;

        public InputStreamWrapper(ReadWriteBuffer buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public int read() throws IOException
        {
            return buffer.read();
        }
    }
}
